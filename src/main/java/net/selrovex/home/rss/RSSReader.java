/*
 * Fetches a feed with the injected client, rejects non-200 answers and fills an RSSFeed in one
 * pull-parser pass. Start tags create items and yweather records, text events accumulate, and end
 * tags of elements without a namespace assign the text either to the current item or, outside
 * items, to the channel.
 */
package net.selrovex.home.rss;

import android.net.Uri;

import java.io.InputStream;
import java.text.ParseException;

import net.selrovex.home.LauncherException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Loads an RSS 2.0 feed with the given client and reads the channel, its items and the yweather
 * location and forecast elements.
 */
public class RSSReader {

	/**
	 * Matched against the parser's namespace URI, so any prefix the feed binds to it works.
	 */
	private static final String YWEATHER_NS = "http://xml.weather.yahoo.com/ns/rss/1.0";

	private final HttpClient mClient;
	private final RSSConfig mConfig;

	public RSSReader(HttpClient client, RSSConfig config) {
		mClient = client;
		mConfig = config;
	}

	/**
	 * A status other than 200 throws a LauncherException carrying that status.
	 */
	public RSSFeed load(String url) throws Exception {
		HttpResponse response = mClient.execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		HttpEntity entity = response.getEntity();
		if (status != 200) {
			// Reads off the body so the client's connection is released before throwing.
			if (entity != null) entity.consumeContent();
			throw new LauncherException("Failed to load " + url + ": status " + status, status);
		}
		InputStream stream = entity.getContent();
		try {
			return parse(stream);
		} finally {
			// Closed even when parsing throws.
			stream.close();
		}
	}

	RSSFeed parse(InputStream stream) throws Exception {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		// Without namespace awareness, getNamespace returns an empty string for every element and
		// yweather tags would go unrecognised.
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		// A null encoding lets the parser detect it from the XML declaration.
		parser.setInput(stream, null);

		RSSFeed feed = new RSSFeed();
		RSSItem item = null;
		String text = "";
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG) {
				// Each start tag resets the buffer, so at an end tag it holds only the text since
				// the innermost start tag.
				text = "";
				String name = parser.getName();
				if (YWEATHER_NS.equals(parser.getNamespace())) {
					if (name.equals("location")) {
						Location location = new Location();
						location.city = parser.getAttributeValue(null, "city");
						location.region = parser.getAttributeValue(null, "region");
						feed.location = location;
					} else if (name.equals("forecast") && item != null) {
						Forecast forecast = new Forecast();
						forecast.code = Integer.parseInt(parser.getAttributeValue(null, "code"));
						forecast.low = Integer.parseInt(parser.getAttributeValue(null, "low"));
						forecast.high = Integer.parseInt(parser.getAttributeValue(null, "high"));
						forecast.text = parser.getAttributeValue(null, "text");
						item.forecasts.add(forecast);
					}
				} else if (name.equals("item")) {
					item = new RSSItem();
					feed.items.add(item);
				}
			} else if (event == XmlPullParser.TEXT) {
				// Appended, because one element's text can arrive as several TEXT events.
				text += parser.getText();
			} else if (event == XmlPullParser.END_TAG && parser.getNamespace().length() == 0) {
				String name = parser.getName();
				if (name.equals("item")) {
					// Ending the item stops later channel-level elements from being written into
					// it.
					item = null;
				} else if (item != null) {
					// Inside an item, every end tag without a namespace goes to setItemField,
					// which ignores names it doesn't know.
					setItemField(item, name, text.trim());
				} else if (name.equals("title") && feed.title == null) {
					feed.title = text.trim();
				} else if (name.equals("description") && feed.description == null) {
					feed.description = text.trim();
				}
			}
		}
		return feed;
	}

	private void setItemField(RSSItem item, String name, String value) {
		if (name.equals("title")) {
			item.title = value;
		} else if (name.equals("description")) {
			item.description = value;
		} else if (name.equals("link")) {
			item.link = Uri.parse(value);
		} else if (name.equals("pubDate")) {
			try {
				item.pubDate = mConfig.pubDateFormat.parse(value);
			} catch (ParseException e) {
				// An unreadable date leaves the field null.
				item.pubDate = null;
			}
		}
	}
}

package net.selrovex.home.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Date;

import net.selrovex.home.HttpManager;
import net.selrovex.home.LauncherException;
import net.selrovex.home.stubs.OutsideServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RSSReaderTest {

	private final RSSReader reader = new RSSReader(HttpManager.getNewHttpClient(), new RSSConfig());

	private RSSFeed parse(String xml) throws Exception {
		return reader.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void readsChannelAndItemsWithTheirDates() throws Exception {
		RSSFeed feed = parse("<rss version=\"2.0\"><channel><title>World</title><description>All of it</description>"
				+ "<image><title>logo</title></image>"
				+ "<item><title>One</title><description>&lt;b&gt;first&lt;/b&gt;</description><link>http://x.example/1</link>"
				+ "<pubDate>Sat, 12 Dec 2026 08:00:00 +0000</pubDate></item>"
				+ "<item><title>Two</title><link>http://x.example/2</link></item>"
				+ "<item><title>Three</title><pubDate>yesterday</pubDate></item>"
				+ "</channel></rss>");

		// The channel title stays World although the image element holds a nested title.
		assertEquals("World", feed.getTitle());
		assertEquals("All of it", feed.getDescription());
		assertEquals(3, feed.getItems().size());
		RSSItem first = feed.getItems().get(0);
		assertEquals("One", first.getTitle());
		// Escaped markup in the description comes back decoded.
		assertEquals("<b>first</b>", first.getDescription());
		assertEquals("http://x.example/1", first.getLink().toString());
		// The pubDate is read with its +0000 offset, so the expected milliseconds do not depend on
		// the machine's time zone.
		assertEquals(new Date(1797062400000L), first.getPubDate());
		assertNull("no pubDate", feed.getItems().get(1).getPubDate());
		assertNull("unreadable pubDate", feed.getItems().get(2).getPubDate());
		// Without a yweather:location element the location is null.
		assertNull(feed.getLocation());
	}

	@Test
	public void readsForecastsInOrderAndTheLocation() throws Exception {
		RSSFeed feed = parse("<rss version=\"2.0\" xmlns:yweather=\"http://xml.weather.yahoo.com/ns/rss/1.0\"><channel>"
				+ "<title>Weather</title><yweather:location city=\"Paris\" region=\"Ile-de-France\"/>"
				+ "<item><title>Now</title>"
				+ "<yweather:forecast day=\"Sat\" low=\"-2\" high=\"6\" text=\"Snow\" code=\"16\"/>"
				+ "<yweather:forecast day=\"Sun\" low=\"1\" high=\"9\" text=\"Sunny\" code=\"32\"/>"
				+ "</item></channel></rss>");

		assertEquals("Paris", feed.getLocation().getCity());
		assertEquals("Ile-de-France", feed.getLocation().getRegion());
		// Forecasts keep document order; Saturday's low of -2 checks that negative values are
		// parsed.
		Forecast saturday = feed.getItems().get(0).getForecasts().get(0);
		assertEquals(16, saturday.getCode());
		assertEquals(-2, saturday.getLow());
		assertEquals(6, saturday.getHigh());
		assertEquals("Snow", saturday.getText());
		assertEquals("Sunny", feed.getItems().get(0).getForecasts().get(1).getText());
		// The item's own title, Now, does not replace the channel title.
		assertEquals("Weather", feed.getTitle());
	}

	@Test
	public void statusOtherThan200Throws() throws Exception {
		OutsideServers servers = new OutsideServers().start();
		try {
			assertNotNull(reader.load("http://weather.yahooapis.com/forecastrss?w=44418&u=c").getLocation());
			reader.load("http://weather.yahooapis.com/forecastrss?w=1&u=c");
			// Reached only if the 404 load returned instead of throwing.
			fail();
		} catch (LauncherException e) {
			// The message names the full URL and the status code.
			assertEquals("Failed to load http://weather.yahooapis.com/forecastrss?w=1&u=c: status 404", e.getMessage());
		} finally {
			servers.stop();
		}
	}
}

package net.selrovex.home.rss;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An RSS item. The publication date is null when the item has none or it cannot be read.
 */
public class RSSItem {

	String title;
	String description;
	/**
	 * Uri.parse is given the trimmed text, which is "" when the element is empty.
	 */
	Uri link;
	Date pubDate;
	/**
	 * This stays empty unless yweather:forecast elements appear inside this item.
	 */
	final List<Forecast> forecasts = new ArrayList<Forecast>();

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Uri getLink() {
		return link;
	}

	public Date getPubDate() {
		return pubDate;
	}

	public List<Forecast> getForecasts() {
		return forecasts;
	}
}

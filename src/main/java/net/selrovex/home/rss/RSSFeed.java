package net.selrovex.home.rss;

import java.util.ArrayList;

/**
 * An RSS channel: title, description, its items in feed order and the yweather:location, if any.
 */
public class RSSFeed {

	String title;
	String description;
	/**
	 * This is null when the feed has no yweather:location. If there are several, the last one
	 * wins.
	 */
	Location location;
	/**
	 * The items keep their feed order.
	 */
	final ArrayList<RSSItem> items = new ArrayList<RSSItem>();

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public ArrayList<RSSItem> getItems() {
		return items;
	}

	public Location getLocation() {
		return location;
	}
}

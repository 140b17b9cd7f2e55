package net.selrovex.home.rss;

/**
 * The yweather:location of a forecast channel.
 */
public class Location {

	/**
	 * Either is null when the element lacks that attribute.
	 */
	String city;
	String region;

	public String getCity() {
		return city;
	}

	public String getRegion() {
		return region;
	}
}

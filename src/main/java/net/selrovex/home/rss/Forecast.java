package net.selrovex.home.rss;

/**
 * One yweather:forecast day: condition code, low and high temperature, condition text.
 */
public class Forecast {

	/**
	 * RSSReader fills these from the element's attributes, and the getters only read them.
	 */
	int code;
	int low;
	int high;
	String text;

	public int getCode() {
		return code;
	}

	public int getLow() {
		return low;
	}

	public int getHigh() {
		return high;
	}

	public String getText() {
		return text;
	}
}

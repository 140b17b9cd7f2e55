package net.selrovex.home.rss;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Settings of the RSS reader: the RFC 822 format of pubDate, e.g. "Sat, 12 Dec 2026 18:05:06 +0000".
 */
public class RSSConfig {

	/**
	 * Locale.US lets English day and month names parse under any device locale.
	 */
	final SimpleDateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
}

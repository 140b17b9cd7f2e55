/*
 * Process-wide holder for the weather and news feeds, so activities can share them through its
 * setters and getters; both are null until set.
 */
package net.selrovex.home;

import android.app.Application;

import net.selrovex.home.rss.RSSFeed;

public class MainApp extends Application {

	private RSSFeed mWeatherFeed, mNewsFeed;

	public RSSFeed getNewsFeed() {
		return mNewsFeed;
	}

	public RSSFeed getWeatherFeed() {
		return mWeatherFeed;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	public void setNewsFeed(RSSFeed nfeed) {
		mNewsFeed= nfeed;
	}

	public void setWeatherFeed(RSSFeed wfeed) {
		mWeatherFeed= wfeed;
	}

}

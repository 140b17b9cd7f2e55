/*
 * Listens for the NewsService broadcast, reads its success flag, and calls onNewsRetrieved with
 * the feed stored on MainApp, or with null on failure. Subclasses supply the callback, and
 * register and unregister use the constructor's context.
 */
package net.selrovex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.selrovex.home.rss.RSSFeed;

public abstract class NewsReceiver extends BroadcastReceiver {

	private IntentFilter mFilter;
	private Context mContext;
	
	public NewsReceiver(Context context) {
		mContext = context;
		initializeFilter();
	}
	
	private void initializeFilter() {
		mFilter = new IntentFilter(NewsService.ACTION_NEWS);
		mFilter.setPriority(900);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		boolean success = intent.getBooleanExtra(NewsService.EXTRA_FLAG, false);
		
		MainApp mainApp = (MainApp) context.getApplicationContext();
		
		// The flag defaults to false, so a broadcast without the extra also yields null.
		RSSFeed feed = success ? mainApp.getNewsFeed() : null;
		
		onNewsRetrieved(feed);
		
	}
	
	public abstract void onNewsRetrieved(RSSFeed feed);
	
	public void register() {
		mContext.registerReceiver(this, mFilter);
	}

	public void unregister() {
		mContext.unregisterReceiver(this);
	}
}

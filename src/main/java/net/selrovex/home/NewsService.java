/*
 * IntentService that, while the network is connected, loads an RSS feed, stores it on MainApp and
 * broadcasts ACTION_NEWS. The broadcast carries only EXTRA_FLAG, so receivers read the feed from
 * the application object. Any exception leads to the same broadcast with the flag false. A null
 * intent or a missing connection produces no broadcast. startAction is the entry point.
 */
package net.selrovex.home;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import net.selrovex.home.rss.RSSConfig;
import net.selrovex.home.rss.RSSFeed;
import net.selrovex.home.rss.RSSReader;

public class NewsService extends IntentService {

	public NewsService() {
		super("NewsService");
	}
	
	private static final String TAG = NewsService.class.getSimpleName();
	
	public static final String ACTION_NEWS = 
			"net.selrovex.home.action.NEWS";
	public static final String EXTRA_FLAG = 
			"net.selrovex.home.extra.FLAG";

	/**
	 * Runs on the IntentService worker thread.
	 */
	private void handleActionNews() {
		Log.d(TAG, "start to load news");
		
		Intent intent = new Intent(ACTION_NEWS);
		try {
			RSSConfig config = new RSSConfig();
			RSSReader reader = new RSSReader(HttpManager.getNewHttpClient(), config);
			
			String url = "http://feeds.bbci.co.uk/news/world/rss.xml";
			RSSFeed feed = reader.load(url);
			
			MainApp app = (MainApp) getApplicationContext();
			// Stored before the broadcast so that receivers can find the feed.
			app.setNewsFeed(feed);
			
			intent.putExtra(EXTRA_FLAG, true);
			this.sendBroadcast(intent);
			
		} catch(Exception e) {
			Log.e(TAG, e.getMessage(), e);
			intent.putExtra(EXTRA_FLAG, false);
			this.sendBroadcast(intent);
		}
	}

	public static void startAction(Context context) {
		Intent intent = new Intent(context, NewsService.class);
		context.startService(intent);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			if(ConnectivityUtils.isConnected(this)) {
				handleActionNews();
			}
		}
	}

}

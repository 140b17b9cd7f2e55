/*
 * Turns the service's weather broadcast into a call to onWeatherRetrieved, which subclasses
 * implement. The feed is not carried in the intent: on success it is read from the application
 * object, where the service stored it, and on failure null is passed. register and unregister must
 * be called in pairs.
 */
package net.selrovex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import net.selrovex.home.rss.RSSFeed;

public abstract class WeatherReceiver extends BroadcastReceiver {

  private Context mContext;
  private IntentFilter mFilter;

  public WeatherReceiver(final Context context) {
    this.mContext = context;
    initializeFilter();
  }

  private void initializeFilter() {
    mFilter = new IntentFilter(WeatherService.ACTION_WEATHER);
    mFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    MainApp app = (MainApp) context.getApplicationContext();
    boolean flag = intent.getBooleanExtra(WeatherService.EXTRA_FLAG, false);
    RSSFeed weather = null;
    if (flag) {
      weather = app.getWeatherFeed();
    }
    onWeatherRetrieved(weather);  
  }

  public void register() {
    mContext.registerReceiver(this, mFilter);
  }

  public void unregister() {
    mContext.unregisterReceiver(this);
  }
  
  public abstract void onWeatherRetrieved(RSSFeed weather);
}

/*
 * Runs weather fetches on IntentService's worker thread, one intent at a time, and only while
 * ConnectivityUtils reports a connection. It takes the woeid from preferences and resolves and
 * saves one by IP when none is stored. It then loads the feed, stores it in the application object
 * and broadcasts ACTION_WEATHER, with EXTRA_FLAG telling whether the fetch succeeded.
 */
package net.selrovex.home;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import net.selrovex.home.rss.RSSConfig;
import net.selrovex.home.rss.RSSFeed;
import net.selrovex.home.rss.RSSReader;

public class WeatherService extends IntentService {
  private static final String TAG = "WeatherService";

  public static final String ACTION_WEATHER = "net.selrovex.home.action.WEATHER";

  public static final String EXTRA_FLAG = "net.selrovex.home.extra.FLAG";

  public WeatherService() {
    super("WeatherService");
  }

  /**
   * Adds w and u query parameters to the base address, so woeid 12345 with CELSIUS ends in
   * "?w=12345&u=c".
   */
  private String composeUrl(String woeid, DegreeUnit unit) {
    StringBuilder sb = new StringBuilder("http://weather.yahooapis.com/forecastrss");
    sb.append('?').append("w").append('=').append(woeid);
    sb.append('&').append("u").append('=');
    switch (unit) {
      case FAHRENHEIT:
        sb.append('f');
        break;
      case CELSIUS:
        sb.append('c');
        break;
      default:
        break;
    }

    return sb.toString();
  }

  private void handleActionWeather() {
    PreferencesUtils preferencesUtil = new PreferencesUtils(this);
    String woeid = preferencesUtil.getWoeid();

    try {
      Log.d(TAG, "woeid is empty?" + TextUtils.isEmpty(woeid));
      if (TextUtils.isEmpty(woeid)) {
        Log.d(TAG, "woeid doesn't exist, retrieve it by IP");
        woeid = WeatherUtils.retrieveWoeidByIP();
        preferencesUtil.saveWoeid(woeid);
      }
    } catch (Exception e) {
      // A failed IP lookup is only logged; the woeid stays empty, so the fetch below is skipped
      // and false is broadcast.
      Log.e(TAG, e.getMessage(), e);
    }

    boolean flag = false;
    try {
      if (!TextUtils.isEmpty(woeid)) {
        String url = composeUrl(woeid, DegreeUnit.CELSIUS);
        Log.d(TAG, "start to load weather, url=" + url);

        RSSReader reader = new RSSReader(HttpManager.getNewHttpClient(), new RSSConfig());
        RSSFeed weatherFeed = reader.load(url);

        MainApp app = (MainApp) getApplicationContext();
        app.setWeatherFeed(weatherFeed);

        flag = true;
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    } finally {
      Intent intent = new Intent(ACTION_WEATHER);
      intent.putExtra(EXTRA_FLAG, flag);
      sendBroadcast(intent);
    }
  }

  public static void startAction(Context context) {
    Intent intent = new Intent(context, WeatherService.class);
    context.startService(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // When offline, nothing is fetched and no broadcast is sent.
    if (intent != null && ConnectivityUtils.isConnected(this)) {
      handleActionWeather();
    }
  }
}

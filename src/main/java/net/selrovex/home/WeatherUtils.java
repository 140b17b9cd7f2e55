package net.selrovex.home;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that resolve place names or the device IP to Yahoo WOEIDs.
 */
public abstract class WeatherUtils {

  /**
   * query the woeid by location provided.
   * 
   * @param location the location used to query woeid.
   * @return the woeid related to the location. it may be more than one at the same location name, e.g.
   *         Hsinchu city and Hsinchu county in Taiwan.
   * @throws Exception if the query fails or the response has no woeid.
   */
  public static ArrayList<String> queryWOEID(final String location) throws Exception {
    final String queryUrl = "http://query.yahooapis.com/v1/public/yql";
    final StringBuilder sb = new StringBuilder(queryUrl);
    sb.append("?format=json");
    // The location is bound to the YQL query's @text variable, passed URL-encoded as UTF-8 in its
    // own parameter.
    sb.append("&q=").append(URLEncoder.encode("select woeid from geo.places where text=@text", "UTF-8"));
    sb.append("&text=").append(URLEncoder.encode(location, "UTF-8"));
    
    final String url = sb.toString();
    Log.d("WeatherUtils", "query woeid, url=" + url);
    String response = HttpManager.openUrl(url, "GET");
    JSONObject json = new JSONObject(response).getJSONObject("query").getJSONObject("results");
    JSONArray placeJsonArray = null;
    boolean hasMore = true;
    // Several matches come back as a "place" array. A single match is an object, so getJSONArray
    // throws and the single-object path below is used.
    try {
      placeJsonArray = json.getJSONArray("place");
    } catch (final Exception e) {
      hasMore = false;
    }
    
    ArrayList<String> woeids = null;
    if (hasMore) {
      woeids = new ArrayList<String>(placeJsonArray.length());
      try {
        for (int i=0; i<placeJsonArray.length(); i++) {
          woeids.add(placeJsonArray.getJSONObject(i).getString("woeid"));
        }
        Log.d("WeatherUtils", "woeids: " + woeids);
        return woeids;
      } catch (final Exception e) {
        // do not return here since the following code will try to return the single location result.
      }
    }
    // Handles the single-object response. If "place" or "woeid" is also missing, the JSONException
    // propagates to the caller.
    woeids = new ArrayList<String>(1);
    woeids.add(json.getJSONObject("place").getString("woeid"));
    Log.d("WeatherUtils", "woeids: " + woeids);
    return woeids;
  }

  public static ArrayList<String> queryWOEID(final String city, final String region) throws Exception {
    return queryWOEID(city + ", " + region);
  }
  
  /**
   * Uses the IP geolocation service's city and region names, then takes the first WOEID match for
   * "city, region".
   */
  public static String retrieveWoeidByIP() throws Exception {
    String url =
        String.format("http://api.ipinfodb.com/v3/ip-city/?key=%1$s&format=json", "YOUR_IPINFODB_API_KEY");
    JSONObject jsonObject = new JSONObject(HttpManager.openUrl(url, "GET"));
    String city = jsonObject.getString("cityName");
    String region = jsonObject.getString("regionName");
    Log.d("WeatherUtils", "city: " + city + ", region: " + region);
    return queryWOEID(city, region).get(0);
  }
}

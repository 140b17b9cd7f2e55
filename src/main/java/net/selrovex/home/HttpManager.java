package net.selrovex.home;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * HTTP helpers for the feeds and the place lookups.
 */
public class HttpManager {

	/**
	 * Both are in milliseconds: 10 s to connect, and 15 s of socket silence while reading.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 15000;

	/**
	 * Each call builds a new client with its own connections.
	 */
	public static HttpClient getNewHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, READ_TIMEOUT);
		return new DefaultHttpClient(params);
	}

	/**
	 * Returns the body of the answer to a GET; a status other than 2xx throws a LauncherException.
	 */
	public static String openUrl(String url, String method) throws Exception {
		HttpResponse response = getNewHttpClient().execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		// The body is read before the status is checked, so an error answer is read in full too.
		// An answer with no entity gives "".
		String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : "";
		if (status < 200 || status >= 300) {
			throw new LauncherException("Failed to open " + url + ": status " + status, status);
		}
		return body;
	}
}

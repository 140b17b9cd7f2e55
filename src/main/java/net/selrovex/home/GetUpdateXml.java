package net.selrovex.home;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Fetches an update XML off the main thread and hands it to the callback on the main thread; null
 * when the server has none or the fetch fails.
 */
public class GetUpdateXml extends AsyncTask<String, Void, InputStream> {

	public interface OnGetUpdateXml {
		void onGetUpdateXml(InputStream stream);
	}

	private final OnGetUpdateXml mCallback;

	public GetUpdateXml(OnGetUpdateXml callback) {
		mCallback = callback;
	}

	@Override
	protected InputStream doInBackground(String... urls) {
		try {
			// The whole body is read into memory here, so the callback's stream never touches the
			// network. A non-2xx status or a failed fetch ends in null.
			return new ByteArrayInputStream(HttpManager.openUrl(urls[0], "GET").getBytes("UTF-8"));
		} catch (Exception e) {
			Log.d("SanDroidHome", "No update xml at " + urls[0] + ": " + e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(InputStream result) {
		mCallback.onGetUpdateXml(result);
	}
}

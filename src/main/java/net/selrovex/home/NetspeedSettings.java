/*
 * Times a full download of one test file on a background task and shows the rate, formatted by
 * FileUtils, or an error text. onPreExecute and onPostExecute switch the progress bar, texts and
 * button on the main thread, and the button stays disabled while a test runs.
 */
package net.selrovex.home;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the download speed with a test file from the firmware download host.
 */
public class NetspeedSettings extends Activity {

	private static final String TEST_FILE_URL = "http://download.firmware-host.example/Firmware/speedtest.bin";

	private View mProgress;
	private TextView mTesting;
	private TextView mResult;
	private Button mActionButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_netspeed);

		mProgress = findViewById(R.id.settings_netspeed_progressbar);
		mTesting = (TextView) findViewById(R.id.settings_netspeed_testing);
		mResult = (TextView) findViewById(R.id.settings_netspeed_result);
		mActionButton = (Button) findViewById(R.id.settings_netspeed_actionbutton);
		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SpeedTask().execute();
			}
		});
		// A test starts as soon as the screen opens; the button only repeats it.
		new SpeedTask().execute();
	}

	/**
	 * Downloads the test file and gives the bytes per second, or -1 when it can't be had.
	 */
	private class SpeedTask extends AsyncTask<Void, Void, Long> {

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
			mTesting.setText(R.string.settings_netspeed_testing);
			mResult.setText("");
			mActionButton.setEnabled(false);
		}

		@Override
		protected Long doInBackground(Void... params) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(TEST_FILE_URL).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(15000);
				// Timing starts before getInputStream, so connecting and the response headers
				// count toward the elapsed time.
				long start = System.nanoTime();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[8192];
				long total = 0;
				// read returns -1 at the end of the stream; the loop also stops on 0, which a
				// non-empty buffer never yields.
				for (int n; (n = in.read(buffer)) > 0;) {
					total += n;
				}
				in.close();
				// At least 1 ns, so the division below never divides by zero.
				long elapsed = Math.max(1, System.nanoTime() - start);
				// Bytes per second from nanoseconds: for example, 5,000,000 bytes in 2,000,000,000
				// ns gives 5,000,000 × 10^9 / (2 × 10^9) = 2,500,000.
				return total * 1000000000L / elapsed;
			} catch (Exception e) {
				Log.e("SanDroidHome", "Net speed test failed: " + e);
				// -1 tells onPostExecute to show the error text instead of a rate.
				return -1L;
			}
		}

		@Override
		protected void onPostExecute(Long bytesPerSecond) {
			mProgress.setVisibility(View.INVISIBLE);
			mTesting.setText("");
			if (bytesPerSecond < 0) {
				mResult.setText(R.string.settings_netspeed_error);
			} else {
				mResult.setText(FileUtils.bytes2String(bytesPerSecond) + "/s");
			}
			// After the first run, the button reads as a retest.
			mActionButton.setText(R.string.settings_netspeed_retest);
			mActionButton.setEnabled(true);
		}
	}
}

package net.selrovex.home;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Ends the firmware download that MainActivity tracks and opens UpdateSettings, which then offers
 * Install.
 */
public class UpdateDownloadedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
		// Completions of any download other than the tracked firmware are ignored.
		if (id == MainActivity.firmwareDownloadingId) {
			MainActivity.firmwareDownloading = false;
			// A receiver's context is not an activity, so NEW_TASK is needed to start one.
			context.startActivity(new Intent(context, UpdateSettings.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		}
	}
}

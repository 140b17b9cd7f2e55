/*
 * Turns removable-media broadcasts into one callback, reporting true for a mount and false for an
 * unmount, eject, removal or bad removal. The filter is built in the constructor, so register and
 * unregister can be called on the given context afterwards, and subclasses supply
 * onUsbConnectivityChange.
 */
package net.selrovex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public abstract class UsbReceiver extends BroadcastReceiver {

	private Context mContext;
	private IntentFilter mFilter;

	public UsbReceiver(Context context) {
		mContext = context;
		initializeFilter();
	}

	private void initializeFilter() {
		Log.d("UsbReceiver", "registerMediaReceiver");

		mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		mFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		mFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		mFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		mFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		// Media broadcasts carry a file: data URI, so the filter must name that scheme to match
		// them.
		mFilter.addDataScheme("file");
		mFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("UsbReceiver", "usb action: " + intent.getAction());
		// Every other action the filter admits counts as media gone.
		if(intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
			onUsbConnectivityChange(true);
		} else {
			onUsbConnectivityChange(false);
		}
	}

	public void register() {
		mContext.registerReceiver(this, mFilter);
	}

	public void unregister() {
		mContext.unregisterReceiver(this);
	}

	public abstract void onUsbConnectivityChange(boolean mounted);
}

/*
 * Base receiver that subclasses complete with onAppChange; it builds its filter up front, and the
 * owner pairs register() with unregister() on the stored context.
 */
package net.selrovex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Calls onAppChange when a package is added, removed, changed or replaced.
 */
public abstract class PackageReceiver extends BroadcastReceiver {

	private Context mContext;
	private IntentFilter mFilter;

	public PackageReceiver(Context context) {
		mContext = context;
		mFilter = new IntentFilter();
		mFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		mFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		mFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		mFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
		// Package broadcasts carry a package: URI, and a filter with no data scheme doesn't match
		// intents that have data, so without this line nothing would arrive.
		mFilter.addDataScheme("package");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The intent is ignored: any of the four actions, for any package, gives the same
		// callback.
		onAppChange();
	}

	public abstract void onAppChange();

	public void register() {
		mContext.registerReceiver(this, mFilter);
	}

	/**
	 * Only valid after register(); unregistering a receiver that isn't registered throws
	 * IllegalArgumentException.
	 */
	public void unregister() {
		mContext.unregisterReceiver(this);
	}
}

/*
 * Forwards each package broadcast to MainActivity.packageInstalled with the package name and
 * whether the action was ACTION_PACKAGE_ADDED; every other action is reported as false.
 */
package net.selrovex.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * <p>
 * Receiver that listens for changes in third party packages.
 * </p>
 */
public class PackageActionReceiver extends BroadcastReceiver {

	MainActivity mainActivity; 
	
	public PackageActionReceiver(MainActivity activity) {
		mainActivity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String intentAction = intent.getAction();
		final Uri intentData = intent.getData();

		// For a package URI, the scheme-specific part is the package name itself.
		String packageName = intentData.getEncodedSchemeSpecificPart();
		boolean added = Intent.ACTION_PACKAGE_ADDED.equals(intentAction);
		
		mainActivity.packageInstalled(packageName, added);
	}	
}

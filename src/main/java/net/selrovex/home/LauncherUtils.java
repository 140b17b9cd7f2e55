package net.selrovex.home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Helper methods for the launcher.
 */
public class LauncherUtils {
    /**
     * Loads the list of launchable applications, sorted by name.
     */
	public static ArrayList<ResolveInfo> loadApps(Context context) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pm = context.getPackageManager();
        // Lists every activity that handles MAIN with the LAUNCHER category; flags 0 means no
        // extra filtering.
        List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
        ArrayList<ResolveInfo> list = new ArrayList<ResolveInfo>();
        for (ResolveInfo app : apps) {
        		list.add(app);
		}

        // Sort the list
        Collections.sort(list, new ResolveInfo.DisplayNameComparator(pm));
        return list;
    }

    /**
     * Start an activity based on an intent.
     *
     * @param intent The intent of the application to start.
     */
    public static boolean startApplication(Context ctx, Intent intent) {
    	boolean rc = true;
        try {
            // NEW_TASK is needed when ctx is not an Activity; setFlags replaces any flags the
            // intent already carried.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("SanDroidHome", "App not found", e);
            rc = false;
        }
        return rc;
    }

    /**
     * Checks if search string is part of string to match.
     *
     * @param stringToMatch to be matched
     * @param match search string
     * @return true if match is part of stringToMatch
     */
    public static boolean containsIgnoreCase(String stringToMatch, String match) {    	
        // The English locale keeps the case mapping independent of the device locale. A null
        // argument throws.
        return stringToMatch.toLowerCase(Locale.ENGLISH).contains(match.toLowerCase(Locale.ENGLISH));
    }

    /**
     * getprop <prop>
     *
     * @param prop to resolve
     * @return value of <prop>
     */
    public static String getProp(String prop) {
    	String value = "";

		try {
			ProcessBuilder pb = new ProcessBuilder("/system/bin/getprop", prop);
			// Error output is merged into the same stream, so an error message can be returned as
			// the value.
			pb.redirectErrorStream(true);
			Process proc = pb.start();

			BufferedReader br = new BufferedReader(
				new InputStreamReader(proc.getInputStream())
			);

			value = br.readLine();
			if(value == null) {
				value = "";
			}
			proc.destroy();
		} catch (IOException e) {
			e.printStackTrace();
		}

        return value;
    }
}

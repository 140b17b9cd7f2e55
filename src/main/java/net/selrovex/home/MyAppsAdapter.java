/*
 * A ScalableAdapter typed for App, passing each constructor argument unchanged to its superclass.
 */
package net.selrovex.home;

import android.content.Context;

import java.util.List;

public class MyAppsAdapter extends ScalableAdapter<App> {
	
	public MyAppsAdapter(Context context, List<App> data, int selection, int resource, int scalable, int icon, int text) {
		super(context, data, selection, resource, scalable, icon, text);
	}
}

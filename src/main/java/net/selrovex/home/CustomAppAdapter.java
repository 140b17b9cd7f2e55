/*
 * Lets ScalableAdapter build and fill each row, then sets the mark's visibility from the same list
 * the parent was given.
 */
package net.selrovex.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Shows each app as MyAppsAdapter does, with a mark on the selected ones.
 */
public class CustomAppAdapter extends ScalableAdapter<CustomApp> {

	/**
	 * The list passed to super, kept so getView can read each app's selection state by position.
	 */
	private List<CustomApp> mApps;

	public CustomAppAdapter(Context context, List<CustomApp> apps) {
		super(context, apps, -1, R.layout.list_item_custom_app, R.id.icon_layout, R.id.icon, R.id.text);
		mApps = apps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// Set on every call, since a recycled view still carries the mark of the row it showed
		// before; INVISIBLE keeps the mark's space, so rows don't shift.
		view.findViewById(R.id.mark).setVisibility(mApps.get(position).isSelected() ? View.VISIBLE : View.INVISIBLE);
		return view;
	}
}

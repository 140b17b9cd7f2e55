/*
 * Adapter for the page-indicator grid: it reports a settable number of items and inflates one
 * indicator view per position, storing its CompoundButton in a ViewHolder tag for other code to
 * check or uncheck.
 */
package net.selrovex.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;

/**
 * One dot per page; PageIndicatorFragment checks the dot of the page shown.
 */
public class PageIndicatorAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int mCount;

	public PageIndicatorAdapter(Context context, int count) {
		mInflater = LayoutInflater.from(context);
		mCount = count;
	}

	/**
	 * Doesn't call notifyDataSetChanged; the caller must do so for the grid to show the new count.
	 */
	public void setCount(int count) {
		mCount = count;
	}

	public int getCount() {
		return mCount;
	}

	/**
	 * Items carry no data; the position itself serves as item and id.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled view is returned unchanged, so its checked state is whatever was last set through
	 * the holder.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_page_indicator, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.indicator = (CompoundButton) convertView.findViewById(R.id.indicator);
			convertView.setTag(holder);
		}
		return convertView;
	}

	public static class ViewHolder {
		public CompoundButton indicator;
	}
}

/*
 * Adapts a list of IApplication items to rows inflated from a caller-given layout and view ids,
 * showing each item's icon and label. The row at position mSelection gets one scale animation and
 * every other row another. Calling notifyDataSetChanged(int) with a new position redraws the list
 * and moves that highlight. Rows are recycled through ViewHolder tags, and subclasses decide how
 * non-runnable items look by overriding setUnrunnableView.
 */
package net.selrovex.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ScalableAdapter<T extends IApplication> extends BaseAdapter {

	private Context mContext;
	private List<T> mData;
	private LayoutInflater mInflater;
	private int mResource, mScalableId, mIconId, mTextId;
	private int mSelection;

	public ScalableAdapter(Context context, List<T> data, int selection, int resource, int scalableId, int iconId, int textId) {
		mContext = context;
		mData = data;
		mResource = resource;
		mScalableId = scalableId;
		mIconId = iconId;
		mTextId = textId;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSelection = selection;
	}

	private void scaleView(View view, int type) {
		if(type == 1) {
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.image_scale_big_1);
			// Fill-after keeps the view at the animation's end scale instead of snapping back when
			// it finishes.
			animation.setFillAfter(true);
			view.startAnimation(animation);
		} else {
			Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.image_scale_big_2);
			animation.setFillAfter(true);
			view.startAnimation(animation);
		}
	}

	public int getCount() {
		return mData.size();
	}

	public Object getItem(int position) {
		return mData.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// getView passes this 1/0 value to scaleView to pick the animation; with mSelection 2, row
		// 2 gets type 1 and rows 0, 1 and 3 get type 0.
		return (mSelection == position) ? 1 : 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(mResource, parent, false);
			viewHolder.mIcon = (ImageView) convertView.findViewById(mIconId);
			viewHolder.mText = (TextView) convertView.findViewById(mTextId);
			viewHolder.mScalableView = convertView.findViewById(mScalableId);
			convertView.setTag(viewHolder);
		} else {
			// A recycled row already holds its child views in the tag set when it was inflated, so
			// findViewById runs once per row view.
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		IApplication data = mData.get(position);
		if(data.isRunnable()) {
			viewHolder.mIcon.setImageDrawable(data.loadIcon(mContext.getPackageManager()));
			viewHolder.mText.setText(data.loadLabel(mContext.getPackageManager()));
		} else {
			setUnrunnableView(viewHolder.mIcon, viewHolder.mText);
		}

		// Runs on every bind, so a recycled row that was highlighted gets the normal animation
		// again when it shows another position.
		scaleView(viewHolder.mScalableView, this.getItemViewType(position));

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	/**
	 * The base version does nothing, so the icon and text stay as the inflated or recycled view
	 * already has them.
	 */
	public void setUnrunnableView(ImageView icon, TextView text) {
		// to be overridden
	}

	public void notifyDataSetChanged(int selection) {
		mSelection = selection;
		super.notifyDataSetChanged();
	}

	public static class ViewHolder {
		public ImageView mIcon;
		public TextView mText;
		public View mScalableView;
	}
}

/*
 * Shows one indicator item per flipper page in a GridView, centres the row through left padding,
 * and hides it when there is at most one page. The page count comes from the fragment arguments
 * when it is created and from refresh afterwards. Centring waits for the first global layout,
 * because the grid has no width before it is measured. The current page is marked by checking the
 * indicator of the matching child view.
 */
package net.selrovex.home;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.GridView;

public class PageIndicatorFragment extends Fragment {

	private GridView mAdapterView;
	private PageIndicatorAdapter mAdapter;
	
	private int mItems;


	public static PageIndicatorFragment newInstance(int items) {
		PageIndicatorFragment indicator = new PageIndicatorFragment();
		Bundle args = new Bundle();
		args.putInt("item_count", items);
		indicator.setArguments(args);
		return indicator;
	}

	public PageIndicatorFragment() {
	}

	/**
	 * Centres the row by left padding: with width 300, column 20, spacing 10 and 3 items, the
	 * padding is (300 − 60 − 20) / 2 = 110. It then marks the first page as selected.
	 */
	@SuppressLint("NewApi")
	private void relocate() {

		if (mItems > 1) {
			mAdapterView.setVisibility(View.VISIBLE);

			int totalWidth = mAdapterView.getWidth();
			int columnWidth = mAdapterView.getColumnWidth();
			int spacing = mAdapterView.getHorizontalSpacing();
			int itemsWidth = mItems * columnWidth;
			int spacingWidth = (mItems - 1) * spacing;

			int padding = (totalWidth - itemsWidth - spacingWidth) / 2;

			mAdapterView.setPadding(padding, 0, 0, 0);
		} else {
			mAdapterView.setVisibility(View.INVISIBLE);
		}

		setSelection(0);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mItems = getArguments().getInt("item_count");
		}

		mAdapter = new PageIndicatorAdapter(getActivity(), mItems);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_page_indicator,
				container, false);
		mAdapterView = (GridView) view.findViewById(R.id.page_indicator);

		mAdapterView.setAdapter(mAdapter);

		// The listener removes itself on its first call, so relocate runs once on the first
		// layout; later count changes go through refresh.
		final ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();

		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				// Remove after the first run so it doesn't fire forever
				@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
				public void onGlobalLayout() {
					view.getViewTreeObserver()
							.removeOnGlobalLayoutListener(this);
					relocate();
				}
			});
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	/**
	 * Updates the adapter's count before relocating, so the padding is computed for the new number
	 * of items.
	 */
	public void refresh(int items) {
		mItems = items;
		mAdapter.setCount(mItems);
		mAdapter.notifyDataSetChanged();

		relocate();
	}

	/**
	 * Walks the grid's current child views and checks only the one whose child index equals
	 * position; children without a ViewHolder tag are skipped.
	 */
	public void setSelection(int position) {
		for (int i = 0; i < mAdapterView.getChildCount(); i++) {
			View view = mAdapterView.getChildAt(i);
			if (view != null) {
				PageIndicatorAdapter.ViewHolder holder = (PageIndicatorAdapter.ViewHolder) view.getTag();
				if (holder != null) {
					holder.indicator.setChecked(i == position);
				}
			}

		}
	}
}

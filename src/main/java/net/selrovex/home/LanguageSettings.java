/*
 * Lets the user pick the system language from a grid of three entries. onResume rebuilds the
 * shared list of code and name maps that the adapter reads. Each cell shows the name, a flag
 * chosen by the code, and a check mark when the code equals mCurCode. A click stores the new code
 * and applies that locale system-wide through the activity manager.
 */
package net.selrovex.home;

import android.app.Activity;
import android.app.ActivityManagerNative;
import android.app.IActivityManager;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Activity for viewing and changing the Language
 */
public class LanguageSettings extends Activity {

	GridView mGridView;
	Adapter mAdapter;
	/**
	 * Shared by reference with the adapter, so rebuilding this list in place changes what the grid
	 * shows.
	 */
	ArrayList<HashMap<String, String>> mArrayList;
	String mCurCode, mCurLanguage;
	/**
	 * Only the array's length drives the loop in SetListAdapter; the codes themselves are repeated
	 * in its switch.
	 */
	private static final String[] LANG = {"en", "iw", "ru"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.settings_language);

		mGridView = (GridView) findViewById(R.id.settings_language_gridview);
		mArrayList = new ArrayList<HashMap<String, String>>();
		mAdapter = new Adapter(this, mArrayList);
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(mOnItemClickListener);

		Locale sysLocale = getResources().getConfiguration().locale;
		// Starts as the language code of the current locale and then follows each selection.
		mCurCode = sysLocale.getLanguage();
	}

	public class Adapter extends BaseAdapter {
		private LayoutInflater layoutInflater;
		private ArrayList<HashMap<String, String>> data;

		public Adapter(Context context, ArrayList<HashMap<String, String>> data) {
			this.data = data;
			this.layoutInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return data.size();
		}

		public Object getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			// Every row reports id 0, so clicks are resolved by position instead.
			return 0;
		}

		/**
		 * Caches the cell's three child views in its tag, so findViewById runs only when a cell is
		 * first inflated.
		 */
		class ViewHolder {
			TextView text;
			ImageView icon;
			ImageView flag;
		}

		public View getView(int pos, View v, ViewGroup parent) {
			ViewHolder holder;

			if (v == null) {
				v = layoutInflater.inflate(R.layout.settings_language_gridview_item, null);
				holder = new ViewHolder();
				holder.flag = (ImageView) v.findViewById(R.id.settings_gridview_item_flag);
				holder.icon = (ImageView) v.findViewById(R.id.settings_gridview_item_check);
				holder.text = (TextView) v.findViewById(R.id.settings_gridview_item_text);
				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}
			holder.text.setText(data.get(pos).get("langName"));

			// Any code other than the two handled here gets the English flag.
			String lang = data.get(pos).get("langCode");
			if (lang == "iw") {
				holder.flag.setImageResource(R.drawable.flag_israel);
			} else if (lang == "ru") {
				holder.flag.setImageResource(R.drawable.flag_russia);
			} else {
				holder.flag.setImageResource(R.drawable.flag_english);
			}

			// Uses INVISIBLE rather than hiding the view completely, so the check mark keeps its
			// space and names stay aligned across cells.
			if (lang.equals(mCurCode))
				holder.icon.setVisibility(View.VISIBLE);
			else
				holder.icon.setVisibility(View.INVISIBLE);

			return v;
		}
	}

	/**
	 * Runs from onResume, so names are reloaded from resources in the language just applied. Case
	 * i matches LANG[i], giving entries en, iw and ru in that order.
	 */
	private void SetListAdapter() {
		mArrayList.clear();

		for (int i = 0; i < LANG.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();

			switch (i) {
			case 0:
				map.put("langCode", "en");
				map.put("langName", getString(R.string.language_en));
				break;
			case 1:
				map.put("langCode", "iw");
				map.put("langName", getString(R.string.language_iw));
				break;
			case 2:
				map.put("langCode", "ru");
				map.put("langName", getString(R.string.language_ru));
				break;
			}

			mArrayList.add(map);
		}
		mGridView.setAdapter(mAdapter);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Updates mCurCode before applying the locale, so the check mark follows the new choice when
	 * the grid is next drawn.
	 */
	AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			@SuppressWarnings("unchecked")
			String lang = ((HashMap<String, String>) mGridView
					.getItemAtPosition(position)).get("langCode");
			if (lang != mCurCode) {
				mCurCode = lang;
				updateLocale(new Locale(lang));
			}
		}
	};

	/**
	 * Copies the global configuration, sets the locale and marks it as chosen by the user, then
	 * applies it system-wide. It also tells the backup service that the settings provider's data
	 * changed. A RemoteException is swallowed, which leaves the locale as it was.
	 */
	public static void updateLocale(Locale locale) {
		try {
			IActivityManager am = ActivityManagerNative.getDefault();
			Configuration config = am.getConfiguration();
			config.locale = locale;
			config.userSetLocale = true;
			am.updateConfiguration(config);
			BackupManager.dataChanged("com.android.providers.settings");
		} catch (RemoteException e) {
		}
	}

	@Override protected void onResume() {
		super.onResume();
		SetListAdapter();
	}
}

/*
 * Persists launcher settings in the private "preferences" store: a location id string, an
 * automatic-positioning flag, and a list of selected package names held as one "/"-joined string.
 * Each setter writes through the shared editor and commits at once; each getter reads the store
 * with a default.
 */
package net.selrovex.home;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class PreferencesUtils {

	private SharedPreferences mPrefs;
	private SharedPreferences.Editor mEditor;

	public PreferencesUtils(Context context) {
		mPrefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		mEditor = mPrefs.edit();
	}

	private String join(CharSequence delimiter, Iterable<String> tokens) {
		StringBuilder sb = new StringBuilder();
		boolean firstTime = true;
		for (String token : tokens) {
			if (firstTime) {
				firstTime = false;
			} else {
				sb.append(delimiter);
			}
			sb.append(token);
		}
		return sb.toString();
	}

	/**
	 * An empty string gives an empty list rather than one empty entry; the -1 limit keeps trailing
	 * empties, so "a/b/" gives ["a", "b", ""].
	 */
	private static ArrayList<String> split(String text, String expression) {
	    ArrayList<String> results = new ArrayList<String>();

	    if(text.length() !=0) {
			String[] ret = text.split(expression,-1);
			for(int i = 0; i < ret.length; i++){
				results.add(ret[i]);
			}
		}

	    return results;
	}

	public String getWoeid() {
		return mPrefs.getString("woeid", "");
	}

	public boolean isAutomaticPositioning() {
		return mPrefs.getBoolean("automatic_positioning", true);
	}

	/**
	 * Reverses saveSelections: ["a", "b"] is stored as "a/b" and read back as the same two
	 * entries.
	 */
	public List<String> loadSelections() {
		return split(mPrefs.getString("selections", ""), "/");
	}

	public void saveSelections(List<String> pkgs) {
		mEditor.putString("selections", join("/", pkgs));
		mEditor.commit();
	}

	public void saveWoeid(String id) {
		mEditor.putString("woeid", id);
		mEditor.commit();
	}

	public void setAutomaticPositioning(boolean state) {
		mEditor.putBoolean("automatic_positioning", state);
		mEditor.commit();
	}
}

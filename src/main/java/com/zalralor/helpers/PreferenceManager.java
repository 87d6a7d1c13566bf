package com.zalralor.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Reads and writes the app's default SharedPreferences: login state, social account tokens and
 * player settings.
 */
public class PreferenceManager {

	public static final String TAG = PreferenceManager.class.getName();

	private SharedPreferences prefs;

	public PreferenceManager(Context context) {
		// Every instance reads the app's one default preferences file, so a value set through one
		// instance is seen by all the others.
		prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * @return the stored value, or false if none is stored.
	 */
	public boolean getBooleanPreference(String key) {
		return prefs.getBoolean(key, false);
	}

	public void setBooleanPreference(String key, boolean value) {
		// commit() writes to storage synchronously on the calling thread, and its success result
		// is ignored.
		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * @return the stored value, or "" if none is stored.
	 */
	public String getStringPreference(String key) {
		return prefs.getString(key, "");
	}

	public void setStringPreference(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	/**
	 * @return every stored preference, keyed by name.
	 */
	public Map<String, ?> getGeneralPreferences() {
		return prefs.getAll();
	}
}

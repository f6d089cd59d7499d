/*
 * Wraps the default SharedPreferences in static helpers keyed by string, so callers share the
 * store the Preferences screen uses. The set, put and get aliases forward to the same few reads
 * and writes, and every write commits before returning. Each key must be read with the type it was
 * written with: the store throws ClassCastException on a mismatch.
 */
package se.solbetec.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's settings in the default shared preferences, the same store that the
 * Preferences screen writes.
 */
public class PreferenceStore {

	/**
	 * Looked up on every call; the framework returns its cached instance for the same default
	 * file.
	 */
	private static SharedPreferences store(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return store(context).getBoolean(key, defaultValue);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return store(context).getString(key, defaultValue);
	}

	public static void putBoolean(Context context, String key, boolean value) {
		// commit() writes on the calling thread before returning, and its boolean result is not
		// passed on.
		store(context).edit().putBoolean(key, value).commit();
	}

	public static void putString(Context context, String key, String value) {
		store(context).edit().putString(key, value).commit();
	}

	public static void setBoolean(Context context, String key, boolean value) {
		putBoolean(context, key, value);
	}

	public static void setString(Context context, String key, String value) {
		putString(context, key, value);
	}

	public static String get(Context context, String key, String defaultValue) {
		return getString(context, key, defaultValue);
	}

	public static int get(Context context, String key, int defaultValue) {
		// Example: a key saved with putString as "600" throws when read here, so int keys must be
		// written with set(..., int).
		return store(context).getInt(key, defaultValue);
	}

	public static void set(Context context, String key, String value) {
		putString(context, key, value);
	}

	public static void set(Context context, String key, int value) {
		store(context).edit().putInt(key, value).commit();
	}
}

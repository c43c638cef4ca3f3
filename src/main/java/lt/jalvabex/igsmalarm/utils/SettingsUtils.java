/*
 * Reads and writes key-value settings in one private SharedPreferences file named by PREFS_NAME,
 * so every getter sees what the setters stored. Writes use commit, which saves synchronously
 * before returning. When a key is absent, the getters fall back to fixed defaults: null for
 * strings unless a default is passed, -1 for ints and false for booleans. isExist tells an absent
 * key apart from a stored value that equals the default.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.content.SharedPreferences;

import lt.jalvabex.igsmalarm.R;

/**
 * Settings helper class.
 * 
 */
public final class SettingsUtils {

	/** String to use for logging. */
	private static final String TAG = SettingsUtils.class.getSimpleName();

	private static final String PREFS_NAME = "iGsmAlarmDataPrefsFile";

	private SettingsUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	public static boolean isExist(final Context context, final String keyName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.contains(keyName);
	}
	
	/**
	 * Stores the language code under the KEY_LANGUAGE resource string.
	 */
	public static void setLanguage(final Context context, final String paramValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The key is the text of the KEY_LANGUAGE string resource, so a reader must resolve the
		// same resource before calling getString.
		editor.putString(context.getResources().getString(R.string.KEY_LANGUAGE), paramValue);
		editor.commit();
	}

	public static void setInt(final Context context, final String keyName, final int paramValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(keyName, paramValue);
		editor.commit();
	}
	
	public static String getString(final Context context, final String keyName) {
		return getString(context, keyName, null);
	}
	
	public static String getString(final Context context, final String keyName, final String defaultValue) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getString(keyName, defaultValue);
	}
	
	public static Integer getInt(Context context, String keyName) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getInt(keyName, -1);
	}
	
	public static Boolean getBoolean(final Context context, String keyName) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(keyName, false);
	}
	
}

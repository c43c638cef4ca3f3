/*
 * Hosts the preference screen and offers static lookups that other screens use for language, app
 * password, per-action password requirements and the click sound. A language preference change is
 * acted on only after the user has tapped the language list. When that happens, the chosen label
 * is mapped to a LocaleCode, stored via SettingsUtils and applied to the resources' configuration,
 * and then the app is relaunched from its launch intent. The click listener sets
 * isUserChangedLocale and onSharedPreferenceChanged clears it, so writes made by the code itself
 * are ignored. Action locks apply only while a non-empty app password is stored.
 */
package lt.jalvabex.igsmalarm.screens;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.Locale;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.LocaleCode;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.SettingsUtils;

public class SettingsActivity extends SherlockPreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private final static String TAG = SettingsActivity.class.getSimpleName();
	private SharedPreferences preferences;
	private ListPreference languageListPreference;
	// ar lietotojas pats keite kalba
	private boolean isUserChangedLocale = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		L.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Registered here so edits made on this screen reach onSharedPreferenceChanged; it is
		// unregistered once a language change has been handled.
		preferences.registerOnSharedPreferenceChangeListener(this);

		languageListPreference = (ListPreference) getPreferenceScreen()
				.findPreference(getResources().getString(R.string.KEY_LANGUAGE));

		languageListPreference
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						isUserChangedLocale = true;
						// Returning false leaves the click unhandled, so the ListPreference still
						// opens its choice dialog.
						return false;
					}
				});
		// setValue inside updateLanguageSummary can fire onSharedPreferenceChanged, which does
		// nothing here because isUserChangedLocale is still false.
		updateLanguageSummary();
		initActionBar();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		L.d(TAG, "onSharedPreferenceChanged()");
		if ((key.equals(getResources().getString(R.string.KEY_LANGUAGE)))) {
			// ar user pasikeite kalba pats ar tiesiog atsistate su back
			if (isUserChangedLocale) {
				isUserChangedLocale = false;
				// The stored list value is compared with the displayed Lithuanian label, not with
				// a locale code; any other value selects EN.
				if (languageListPreference.getValue()
						.equalsIgnoreCase(getString(R.string.settings_lithuanian))) {
					setApplicationLocale(SettingsActivity.this, LocaleCode.LT);
				} else {
					setApplicationLocale(SettingsActivity.this, LocaleCode.EN);
				}
				// Unregistered before updateLanguageSummary writes the value again and before this
				// activity is finished, so no later change reaches this listener.
				preferences.unregisterOnSharedPreferenceChangeListener(this);

				updateLanguageSummary();
				// Reads back the code just stored and applies it to this context's resources,
				// while Locale.setDefault changes the process default, so the relaunched activity
				// loads strings in the new language.
				changeLocale(this, getLocaleFromAppSettings(this));
				refreshThisActivity();
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		L.d(TAG, "onOptionsItemSelected()");
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; close settings
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void refreshThisActivity() {
		L.d(TAG, "refreshThisActivity()");
		finish();

		// The package launch intent with FLAG_ACTIVITY_CLEAR_TOP brings back the app's entry
		// activity and removes the activities above it in the task, so those screens are rebuilt
		// under the new locale.
		Intent intent = getBaseContext()
				.getPackageManager()
				.getLaunchIntentForPackage(this.getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	private void updateLanguageSummary() {
		L.d(TAG, "updateLanguageSummary()");
		// Example: a stored value equal to LocaleCode.LT's string (in any case) shows and selects
		// the Lithuanian label, and any other value shows English.
		if (SettingsUtils
				.getString(this, getResources().getString(R.string.KEY_LANGUAGE))
				.equalsIgnoreCase(LocaleCode.LT.toString())) {
			languageListPreference.setSummary(getString(R.string.settings_lithuanian));
			languageListPreference.setValue(getString(R.string.settings_lithuanian));
		} else {
			languageListPreference.setSummary(getString(R.string.settings_english));
			languageListPreference.setValue(getString(R.string.settings_english));
		}
	}

	private static void setApplicationLocale(Context context,
			LocaleCode localeCode) {
		SettingsUtils.setLanguage(context, localeCode.toString());
	}

	public static LocaleCode getLocaleFromAppSettings(Context context) {
		// A missing key falls back to EN's string; only a case-insensitive match with LT yields
		// LT, and everything else yields EN.
		String localeCode = SettingsUtils.getString(context, context.getResources()
				.getString(R.string.KEY_LANGUAGE), LocaleCode.EN.toString());
		if (localeCode.equalsIgnoreCase(LocaleCode.LT.toString())) {
			return LocaleCode.LT;
		} else {
			return LocaleCode.EN;
		}
	}

	public static void changeLocale(Context context, LocaleCode langCode) {
		L.d(TAG, "changeLocale(langCode: " + langCode + ")");
		String languageToLoad = langCode.toString();
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		// A fresh Configuration carries only the locale here; updateConfiguration applies it
		// together with the current display metrics.
		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}

	private static boolean isAppSecurityCodeEnabled(Context context) {
		// When no password is saved, the lookup returns its empty default, protection counts as
		// off, and both isActionLocked methods return false.
		return !getSecurityCode(context).equals("");
	}

	public static String getSecurityCode(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return preferences.getString(context.getResources().getString(
				R.string.KEY_APP_PASSWORD), "");
	}

	// Nustato ar action uzrakintas (reikalauja password norint juo pasinaudoti)
	public static boolean isActionLocked(Context context,
			CType controllerType, CAction action) {
		// Example: SECURITY with ON checks the boolean stored under KEY_REQ_PASS_THEN_SECYRITY_ON;
		// a type with no mapping gives -1 and stays unlocked.
		boolean locked = false;
		if (isAppSecurityCodeEnabled(context)) {
			int actionNameResId = getActionResId(controllerType, action);
			if (actionNameResId != -1) {
				locked = isActionLocked(context, actionNameResId);
			}
		}
		return locked;
	}

	public static boolean isActionLocked(Context context,
			int actionNameResId) {
		boolean locked = false;
		if (isAppSecurityCodeEnabled(context)) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// The per-action flag is a boolean preference keyed by the resource's string, and an
			// absent key counts as not locked.
			locked = preferences.getBoolean(
					context.getResources().getString(actionNameResId), false);
		}
		return locked;
	}

	private static int getActionResId(CType controllerType,
			CAction action) {
		int resId;
		switch (controllerType) {
		case SECURITY:
			// Any action other than ON picks the OFF key; MICROPHONE below uses one key whatever
			// the action.
			resId = (action == CAction.ON) ? R.string.KEY_REQ_PASS_THEN_SECYRITY_ON
					: R.string.KEY_REQ_PASS_THEN_SECYRITY_OFF;
			break;
		case CONTROL:
			resId = (action == CAction.ON) ? R.string.KEY_REQ_PASS_THEN_CONTROLLER_ON
					: R.string.KEY_REQ_PASS_THEN_CONTROLLER_OFF;
			break;
		case MICROPHONE:
			resId = R.string.KEY_REQ_PASS_THEN_CALL;
			break;
		default:
			resId = -1;
			break;
		}
		return resId;
	}

	public static Boolean getPlayClickSound(Context context) {
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to false when the setting has never been saved.
		return preferences.getBoolean(
				context.getResources().getString(R.string.KEY_CLICK_SOUND), false);
	}

	private void initActionBar() {
		getSupportActionBar().setTitle(getString(R.string.settings_settings));
		// Home-as-up makes the icon deliver android.R.id.home to onOptionsItemSelected, which
		// finishes this screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}

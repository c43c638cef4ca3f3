/*
 * Drives the settings, help and about screens from the main screen's menu and checks what they
 * leave behind: the stored language and the restart intent, the password lock on configuration and
 * settings, MediaPlayer objects for the click sound, the help page URL, and the intents the about
 * screen starts. Every test adds one device first and then starts the app. The helpers open a
 * screen by clicking a menu item and following the started activity, tap a preference row, or type
 * into the password dialog. Each UI action is followed by idle so that queued main-looper work has
 * run before the asserts.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.AppTestSupport;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.AndroidUtils;
import lt.jalvabex.igsmalarm.utils.SettingsUtils;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.dialog;
import static lt.jalvabex.igsmalarm.AppTestSupport.find;
import static lt.jalvabex.igsmalarm.AppTestSupport.follow;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings (language, app password and locks, click sound), help and about. */
public class SettingsHelpAboutJobsTest extends AppTestCase {

    @Test
    public void switchingToLithuanianStoresLtRestartsTheLauncherAndScreensShowLithuanian() {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        SettingsActivity settings = openSettings(startApp().get());

        ListPreference language = (ListPreference) clickPreference(settings, R.string.KEY_LANGUAGE);
        // Item 1 of the language list is the one expected to store "LT".
        shadowOf((AlertDialog) language.getDialog()).clickOnItem(1);
        idle();

        assertEquals("LT", SettingsUtils.getString(context(), context().getString(R.string.KEY_LANGUAGE)));
        // A language change finishes settings and starts MainActivity with
        // FLAG_ACTIVITY_CLEAR_TOP. The test then starts the app again from that same intent to see
        // whether the new language takes effect.
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        ControllersActivity_ screen = startApp(restart).get();
        shadowOf(screen).clickMenuItem(R.id.menu_device_configuration);
        DeviceConfigActivity config = follow(screen, DeviceConfigActivity.class).get();
        // Both the action bar title and a checkbox label must come from the Lithuanian resources.
        assertEquals("Įrenginio nustatymai", config.getSupportActionBar().getTitle().toString());
        assertEquals("SIM galiojimo priminimas", text(config.findViewById(R.id.deviceConfigNotifyAboutSimExpirationCheckBox)));
    }

    @Test
    public void theConfigLockAsksForThePasswordOnlyWhileOneIsSet() {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // With an empty password the lock is off, so the configuration menu item starts the screen
        // directly and shows no dialog.
        AppTestSupport.setPasswordLock("", R.string.KEY_REQ_PASS_THEN_ENTER_TO_CONFIG);
        ControllersActivity_ screen = startApp().get();
        shadowOf(screen).clickMenuItem(R.id.menu_device_configuration);
        follow(screen, DeviceConfigActivity.class);

        // Once a password is set, the same menu item shows the enter_password dialog instead of
        // starting the screen.
        AppTestSupport.setPasswordLock("1234", R.string.KEY_REQ_PASS_THEN_ENTER_TO_CONFIG);
        shadowOf(screen).clickMenuItem(R.id.menu_device_configuration);
        AlertDialog password = (AlertDialog) dialog(screen, "enter_password");
        // A wrong password gives a toast and starts nothing. The same dialog object then takes the
        // correct password on the second try.
        enter(password, "1235");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getNextStartedActivity());
        enter(password, "1234");
        // The started configuration screen carries DEVICE_ID 1, which is expected for the only
        // device added.
        assertEquals(1, follow(screen, DeviceConfigActivity.class).getIntent().getIntExtra("DEVICE_ID", -1));

        // The settings menu item is guarded by the same password.
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        enter((AlertDialog) dialog(screen, "enter_password"), "1234");
        follow(screen, SettingsActivity.class);
    }

    @Test
    public void theClickSoundPlaysOnlyOnceTurnedOnInSettings() {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // ShadowMediaPlayer needs media info registered for a data source before a player using it
        // can be prepared. The URI is built from the package name and the raw resource id, the
        // same form a resource URI takes.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.click_sound),
                new ShadowMediaPlayer.MediaInfo());
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Every MediaPlayer the app creates is recorded, so the list size counts how many times a
        // sound was set up.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ControllersActivity_ screen = startApp().get();
        View refresh = screen.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRefreshImageView);

        refresh.performClick();
        // The click sound is off by default, so a refresh click creates no player.
        assertEquals(0, players.size());

        // Tapping the click sound preference switches it on. The next refresh must create exactly
        // one player for click_sound, and that player must be started.
        clickPreference(openSettings(screen), R.string.KEY_CLICK_SOUND);
        refresh.performClick();
        assertEquals(1, players.size());
        assertEquals(R.raw.click_sound, players.get(0).getSourceResId());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
    }

    @Test
    public void eachClickSoundsPlayerIsReleasedWhenTheSoundEnds() {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName() + "/" + R.raw.click_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The preference is written straight into the default shared preferences before startApp,
        // which skips the settings screen.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean(context().getString(R.string.KEY_CLICK_SOUND), true).commit();
        ControllersActivity_ screen = startApp().get();

        screen.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRefreshImageView).performClick();
        // Advancing the main looper by one second passes the 100 ms duration, so completion fires.
        // The player must then be in END, the state that release leaves it in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void helpLoadsThePageOfTheAppLanguage() throws Exception {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // With no language stored, the English page is loaded.
        assertEquals("file:///android_asset/help_en.html", openHelpUrl());

        SettingsUtils.setLanguage(context(), "LT");
        assertEquals("file:///android_asset/help_lt.html", openHelpUrl());
        // Opening both assets checks that the pages exist; a missing asset throws an IOException
        // and fails the test.
        context().getAssets().open("help_en.html").close();
        context().getAssets().open("help_lt.html").close();
    }

    @Test
    public void aboutShowsTheVersionAndOffersMailCallAndWeb() {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        AboutActivity about = openAbout();

        assertEquals(AndroidUtils.getAppVersionName(about), text(about.findViewById(R.id.aboutVersionTextView)));
        // getAppVersionName returns "1.0" in the test build.
        assertEquals("1.0", AndroidUtils.getAppVersionName(about));
        about.findViewById(R.id.aboutEmailTextView).performClick();
        // The mail click starts a chooser whose EXTRA_INTENT holds the actual send intent.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("sales@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The mail body ends with the app's version line.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("version: 1.0"));
        about.findViewById(R.id.aboutCallTextView).performClick();
        Intent call = shadowOf(about).getNextStartedActivity();
        // Action and number are joined into one string, so a failure shows both. The number is the
        // scheme-specific part of the tel data URI.
        assertEquals(Intent.ACTION_CALL + " +10000000000", call.getAction() + " " + call.getData().getSchemeSpecificPart());
        // find returns the first Button under the content view, which is the one that opens the
        // web page.
        find(about.findViewById(android.R.id.content), Button.class).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " http://www.vendor.example", web.getAction() + " " + web.getData());
    }

    @Test
    public void withoutAMailClientAboutSaysSo() {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        AboutActivity about = openAbout();
        // checkActivities(true) makes startActivity throw ActivityNotFoundException when nothing
        // resolves the intent, as happens when no mail client is installed. The about screen must
        // turn that into a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

        about.findViewById(R.id.aboutEmailTextView).performClick();

        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens settings through the menu. This only works while no settings password is set, because
     * otherwise a dialog shows first.
     */
    private static SettingsActivity openSettings(ControllersActivity_ screen) {
        shadowOf(screen).clickMenuItem(R.id.menu_settings);
        return follow(screen, SettingsActivity.class).get();
    }

    private static AboutActivity openAbout() {
        ControllersActivity_ screen = startApp().get();
        shadowOf(screen).clickMenuItem(R.id.menu_about);
        return follow(screen, AboutActivity.class).get();
    }

    /**
     * Opens help from a fresh start, so the language stored at that moment decides the page. It
     * returns the URL last loaded into the help WebView.
     */
    private static String openHelpUrl() {
        ControllersActivity_ screen = startApp().get();
        shadowOf(screen).clickMenuItem(R.id.menu_help);
        HelpActivity help = follow(screen, HelpActivity.class).get();
        return shadowOf((WebView) help.findViewById(R.id.helpWebview)).getLastLoadedUrl();
    }

    /** Taps the preference's row on the settings list, as the user does. */
    @SuppressWarnings("deprecation")
    private static Preference clickPreference(SettingsActivity settings, int keyResId) {
        // If the key has no preference, the loop clicks nothing and null is returned.
        Preference preference = settings.findPreference(context().getString(keyResId));
        ListView list = settings.getListView();
        // The root adapter lists the preference objects in list order, so an identity match gives
        // the row position. performItemClick with a freshly built row makes the PreferenceScreen
        // handle it as a real tap: it opens a ListPreference's dialog or toggles a checkbox
        // preference.
        ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == preference) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        idle();
        return preference;
    }

    /**
     * Types into the password field, presses the positive button, then idles so that the check and
     * any activity start or toast have happened.
     */
    private static void enter(AlertDialog password, String text) {
        ((EditText) password.findViewById(R.id.dialogPassPasswordEditText)).setText(text);
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}

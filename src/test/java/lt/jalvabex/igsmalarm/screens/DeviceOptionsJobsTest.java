/*
 * Robolectric tests for the device form's extra options: the SIM-expiry reminder (date picker,
 * scheduled alarm, notification and list-screen banner), SMS forward rows with their per-row
 * options, and accept-SMS-from rows. Devices are seeded with addDevice, and the form is reached
 * through the list screen's device configuration menu. Results are read back from DeviceConfig, DB
 * and the shadow AlarmManager and NotificationManager. Dates are built from the current clock plus
 * an offset and formatted with DeviceConfig.SIM_EXPIRATION_DATE_FORMAT, so the expected texts and
 * trigger times move with the day the tests run.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.AcceptSmsFromCfg;
import lt.jalvabex.igsmalarm.domain.SelectedSmsForwards;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;
import lt.jalvabex.igsmalarm.receivers.SimExpirationAlarmSetter;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.dialog;
import static lt.jalvabex.igsmalarm.AppTestSupport.find;
import static lt.jalvabex.igsmalarm.AppTestSupport.follow;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.pickContact;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SIM expiry reminder, SMS forwarding setup, accept SMS from other numbers. */
public class DeviceOptionsJobsTest extends AppTestCase {

    /**
     * One day in milliseconds, 86,400,000, used to rebuild alarm trigger times.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * The form shows the accept-SMS controls for a device with this number and hides them once the
     * number differs.
     */
    private static final String HIDDEN_OPTION_PHONE = "+37060000000";

    @Test
    public void simReminderSetOnTheConfigScreenRaisesANotificationAndTheBanner() throws Exception {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ActivityController<DeviceConfigActivity> config = openDeviceConfig();

        // Ticking the reminder opens the date picker. pickDate sets it 10 days ahead and confirms,
        // and the button then shows the chosen date.
        config.get().findViewById(R.id.deviceConfigNotifyAboutSimExpirationCheckBox).performClick();
        String date = pickDate(config.get(), 10);
        assertEquals("SIM expires on: " + date, text(config.get(), R.id.deviceConfigSimExpirationButton));
        shadowOf(config.get()).clickMenuItem(R.id.menu_save);
        assertTrue(config.get().isFinishing());

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        // The trigger is midnight of the expiry day minus 14 days plus 1 ms. With expiry 10 days
        // out, that lies four days in the past, so send() fires the pending intent directly
        // instead of waiting.
        assertEquals(midnight(date) - 14 * DAY + 1, alarm.triggerAtTime);
        alarm.operation.send();
        idle();
        Notification notification = notifications().getAllNotifications().get(0);
        assertEquals("Cottage: SIM card", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification title joins the device name, and the text counts the days left, 10
        // here.
        assertEquals("The device's SIM card expires in 10 days.", notification.extras.getString(Notification.EXTRA_TEXT));

        ControllersActivity_ screen = startApp().get();
        // Opening the list screen afterwards shows the same days-left message in the banner.
        assertEquals("The device's SIM card expires in 10 days.", text(screen, R.id.controllersSimExpirationWarningMessage));
    }

    @Test
    public void leavingTheDatePickerWithoutADateRestoresTheCheckbox() {
        addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfigActivity config = openDeviceConfig().get();
        CheckBox reminder = (CheckBox) config.findViewById(R.id.deviceConfigNotifyAboutSimExpirationCheckBox);

        reminder.performClick();
        ((AlertDialog) dialog(config, "fragment_set_simExpiration_dialog")).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(reminder.isChecked());
        assertEquals(View.GONE, config.findViewById(R.id.deviceConfigSimExpirationButton).getVisibility());

        reminder.performClick();
        dialog(config, "fragment_set_simExpiration_dialog").cancel();
        idle();
        assertFalse(reminder.isChecked());
    }

    @Test
    public void alarmsFollowEachDevicesReminderAndFireOnlyInsideTheWindow() {
        Context context = context();
        // Far expires in 60 days and Near in 3. Far's trigger is therefore 46 days ahead and
        // Near's 11 days back, so the smaller trigger time picks out Near's alarm.
        int far = deviceWithReminder("Far", "+37060000001", 60);
        int near = deviceWithReminder("Near", "+37060000002", 3);
        new SimExpirationAlarmSetter().updateAllAlarms(context, Arrays.asList(far, near));
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms().getScheduledAlarms();
        assertEquals(2, set.size());
        PendingIntent nearAlarm = set.get(0).triggerAtTime < set.get(1).triggerAtTime ? set.get(0).operation : set.get(1).operation;
        long farTrigger = Math.max(set.get(0).triggerAtTime, set.get(1).triggerAtTime);
        assertEquals(midnight(DeviceConfig.getSimExpirationDate(context, far)) - 14 * DAY + 1, farTrigger);

        // Turning Near's reminder off and running the update again leaves only Far's alarm, with
        // its trigger unchanged, so an update also drops alarms that are no longer wanted.
        DeviceConfig.setNotifyAboutSimExpiration(context, near, false);
        new SimExpirationAlarmSetter().updateAllAlarms(context, Arrays.asList(far, near));
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(farTrigger, alarms().getScheduledAlarms().get(0).triggerAtTime);

        // Both saved intents are delivered by hand. Near's reminder is off and Far is outside the
        // 14-day window, so neither raises a notification.
        new SimExpirationAlarmSetter().onReceive(context, shadowOf(nearAlarm).getSavedIntent());
        new SimExpirationAlarmSetter().onReceive(context, shadowOf(alarms().getScheduledAlarms().get(0).operation).getSavedIntent());
        assertEquals(0, notifications().size());
    }

    @Test
    public void theBannerSaysExpiredAfterTheDateAndStaysAwayBeyondFourteenDays() {
        // A date one day back gives the expired wording instead of a day count.
        int id = deviceWithReminder("Cottage", "+37060000001", -1);
        assertEquals("The device's SIM card has expired.", text(startApp().get(), R.id.controllersSimExpirationWarningMessage));

        // Fifteen days ahead is past the 14-day window, so the banner layout is not inflated at
        // all.
        DeviceConfig.setSimExpirationDate(context(), id, inDays(15));
        assertNull(startApp().get().findViewById(R.id.controllersSimExpirationWarningLayout));
    }

    @Test
    public void smsForwardRowsAreSavedWithTheirOptionsAndReopenTheSame() {
        int id = addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfigActivity config = openDeviceConfig().get();

        // Ticking forwarding shows one empty row. Its search button asks for a contact, and
        // pickContact answers that request.
        config.findViewById(R.id.deviceConfigSmsForwardCheckBox).performClick();
        row(config, R.id.deviceConfigSmsForwardListView, 0).findViewById(R.id.smsForwardListItemSearch).performClick();
        pickContact(config, "Ann", "+37061111111");
        // The row's config button opens the options list in a dialog tagged DeviceConfigActivity.
        row(config, R.id.deviceConfigSmsForwardListView, 0).findViewById(R.id.smsForwardListItemConfig).performClick();
        AlertDialog options = (AlertDialog) dialog(config, "DeviceConfigActivity");
        ListView optionList = find(options.getWindow().getDecorView(), ListView.class);
        // Two item clicks on the multi-choice list yield the saved set checked below. A row whose
        // options are never touched saves every option, as the next test shows.
        optionList.performItemClick(optionList.getAdapter().getView(0, null, optionList), 0, 0);
        optionList.performItemClick(optionList.getAdapter().getView(1, null, optionList), 1, 1);
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        config.findViewById(R.id.deviceConfigSmsForwardAddPhoneImgBtn).performClick();
        shadowOf(config).clickMenuItem(R.id.menu_save);

        List<SmsForwardCfg> saved = DB.instance(context()).getSmsForwardCfg(id);
        assertEquals(1, saved.size());
        // One row is stored with the picked contact's name and number.
        assertEquals("Ann +37061111111", saved.get(0).getName() + " " + saved.get(0).getPhone());
        assertEquals(EnumSet.of(SmsForwardOption.SECURITY_STATUS, SmsForwardOption.CONTROLLERS_STATUS, SmsForwardOption.TEMPERATURES), options(saved.get(0)));
        DeviceConfigActivity reopened = openDeviceConfig().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.deviceConfigSmsForwardCheckBox)).isChecked());
        assertEquals(1, ((ListView) reopened.findViewById(R.id.deviceConfigSmsForwardListView)).getAdapter().getCount());
        View row = row(reopened, R.id.deviceConfigSmsForwardListView, 0);
        assertEquals("Ann", ((TextView) row.findViewById(R.id.smsForwardListItemName)).getText().toString());
        // The reopened row lists the chosen options by their labels in this order.
        assertEquals("Forward: Security status, Outputs status, Temperatures",
                ((TextView) row.findViewById(R.id.smsForwardListItemSelectOptionsTextView)).getText().toString());
    }

    @Test
    public void savingTheForwardListAgainReplacesItsRowsAndOptionsWithoutLeftovers() throws Exception {
        int id = addDevice("Cottage", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfigActivity config = openDeviceConfig().get();
        config.findViewById(R.id.deviceConfigSmsForwardCheckBox).performClick();
        row(config, R.id.deviceConfigSmsForwardListView, 0).findViewById(R.id.smsForwardListItemSearch).performClick();
        pickContact(config, "Ann", "+37061111111");
        shadowOf(config).clickMenuItem(R.id.menu_save);

        DeviceConfigActivity again = openDeviceConfig().get();
        // With only one row, its delete button is disabled, so the list cannot become empty from
        // the row itself.
        assertFalse(row(again, R.id.deviceConfigSmsForwardListView, 0).findViewById(R.id.smsForwardListItemDelete).isEnabled());
        // Saving again without edits must replace the stored rows, not add to them.
        shadowOf(again).clickMenuItem(R.id.menu_save);

        List<SmsForwardCfg> saved = DB.instance(context()).getSmsForwardCfg(id);
        assertEquals(1, saved.size());
        assertEquals(EnumSet.allOf(SmsForwardOption.class), options(saved.get(0)));
        // The option table holds exactly one full set in total, so the first save's option rows
        // were removed.
        assertEquals(SmsForwardOption.values().length, DB.instance(context()).getSelectedSmsForwardOptionDao().countOf());
    }

    @Test
    public void acceptSmsFromRowsAreSavedForTheNumberTheCodeNames() {
        // Uses the number that shows the accept-SMS controls, as the visibility check confirms.
        int id = addDevice("Cottage", HIDDEN_OPTION_PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfigActivity config = openDeviceConfig().get();
        CheckBox accept = (CheckBox) config.findViewById(R.id.deviceConfigAcceptSMSFromCheckBox);
        assertEquals(View.VISIBLE, accept.getVisibility());

        accept.performClick();
        // Same contact flow as the forward rows: the row's search button, then pickContact fills
        // it.
        row(config, R.id.deviceConfigAcceptSMSFromListView, 0).findViewById(R.id.acceptSmsFromListItemSearch).performClick();
        pickContact(config, "Ann", "+37061111111");
        config.findViewById(R.id.deviceConfigAcceptSMSFromAddImgBtn).performClick();
        shadowOf(config).clickMenuItem(R.id.menu_save);

        List<AcceptSmsFromCfg> saved = DB.instance(context()).getAcceptSmsFromCfg(id);
        assertEquals(1, saved.size());
        assertEquals("Ann +37061111111", saved.get(0).getName() + " " + saved.get(0).getPhone());
        // The accept flag is stored together with the rows.
        assertTrue(DeviceConfig.isAcceptSmsFrom(context(), id));
    }

    @Test
    public void acceptSmsFromControlsHideForAnyOtherNumber() {
        addDevice("Cottage", HIDDEN_OPTION_PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ActivityController<DeviceConfigActivity> config = openDeviceConfig();
        ((TextView) config.get().findViewById(R.id.deviceConfigPhoneNumberEditText)).setText("+37060000001");
        config.pause().resume();

        assertEquals(View.GONE, config.get().findViewById(R.id.deviceConfigAcceptSMSFromCheckBox).getVisibility());
        assertEquals(View.GONE, config.get().findViewById(R.id.deviceConfigAcceptSMSFromListView).getVisibility());
    }

    @Test
    public void savingOneDevicesAcceptListLeavesAnotherDevicesListWhole() throws Exception {
        int edited = addDevice("Cottage", HIDDEN_OPTION_PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int other = addDevice("Garage", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DB db = DB.instance(context());
        db.getAcceptSmsFromCfgDao().create(new AcceptSmsFromCfg(other, "+37062222222", "Bob"));
        AcceptSmsFromCfg editedRow = new AcceptSmsFromCfg(edited, "+37061111111", "Ann");
        db.getAcceptSmsFromCfgDao().create(editedRow);
        // The edited row's id equals the other device's id. This lets the later checks tell a
        // removal keyed by device id apart from one keyed by row id.
        assertEquals(other, (int) editedRow.getId());
        DeviceConfig.setAcceptSmsFrom(context(), edited, true);

        // An unchanged save of the edited device must keep its own row and leave the other
        // device's Bob row untouched.
        shadowOf(openDeviceConfig().get()).clickMenuItem(R.id.menu_save);

        assertEquals(1, db.getAcceptSmsFromCfg(edited).size());
        assertEquals("+37062222222", db.getAcceptSmsFromCfg(other).get(0).getPhone());
    }

    /**
     * Opens the form for the device shown on the list screen, the first one seeded, and returns
     * its controller so a test can pause and resume it.
     */
    private static ActivityController<DeviceConfigActivity> openDeviceConfig() {
        ControllersActivity_ screen = startApp().get();
        shadowOf(screen).clickMenuItem(R.id.menu_device_configuration);
        return follow(screen, DeviceConfigActivity.class);
    }

    /**
     * Sets the picker to today plus the given days and confirms. It returns that day in the stored
     * format so callers can build the expected button text and trigger time.
     */
    private static String pickDate(DeviceConfigActivity config, int daysAhead) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, daysAhead);
        DatePickerDialog picker = (DatePickerDialog) dialog(config, "fragment_set_simExpiration_dialog");
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return DeviceConfig.SIM_EXPIRATION_DATE_FORMAT.format(day.getTime());
    }

    /**
     * Seeds a device with the reminder on and an expiry the given number of days from now; a
     * negative number gives a date already past.
     */
    private static int deviceWithReminder(String name, String phone, int daysAhead) {
        int id = addDevice(name, phone, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfig.setNotifyAboutSimExpiration(context(), id, true);
        DeviceConfig.setSimExpirationDate(context(), id, inDays(daysAhead));
        return id;
    }

    private static String inDays(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, days);
        return DeviceConfig.SIM_EXPIRATION_DATE_FORMAT.format(day.getTime());
    }

    /**
     * Parses with the same format the code stores. A parse failure becomes an AssertionError so
     * helpers need no throws clause.
     */
    private static long midnight(String date) {
        try {
            return DeviceConfig.SIM_EXPIRATION_DATE_FORMAT.parse(date).getTime();
        } catch (java.text.ParseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Collects into an EnumSet so the comparison ignores row order and duplicates.
     */
    private static Set<SmsForwardOption> options(SmsForwardCfg cfg) {
        Set<SmsForwardOption> options = EnumSet.noneOf(SmsForwardOption.class);
        for (SelectedSmsForwards selected : cfg.getSelectedSmsForwardOptions()) {
            options.add(selected.getSmsForwardOption());
        }
        return options;
    }

    /**
     * Builds the row view straight from the adapter, so no layout pass is needed. The list must
     * already hold a row at that position.
     */
    private static View row(DeviceConfigActivity config, int listId, int position) {
        ListView list = (ListView) config.findViewById(listId);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Shadow of the system AlarmManager, used to read the alarms the code scheduled.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Shadow of the system NotificationManager, used to read posted notifications and count them.
     */
    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}

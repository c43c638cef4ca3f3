/*
 * Runs the app's SMS exchanges end to end under Robolectric, starting each test from a device row
 * in the database and the controllers screen that startApp opens. Commands are checked through the
 * last text handed to the shadow SmsManager or through the SENT entries in the activity log, and
 * replies are injected with receiveSms as if they came from the device's number. Every click and
 * fragment lookup first drains the main looper, so dialogs, fragment transactions and broadcast
 * handlers have finished before anything is asserted. Reflection helpers read private static state
 * and clear statics, so rotations and process death can be checked without the real process going
 * away.
 */
package lt.jalvabex.igsmalarm.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.db.InitData;
import lt.jalvabex.igsmalarm.dialogs.ChoicePartitionDialog;
import lt.jalvabex.igsmalarm.dialogs.MessageDialog;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.domain.AcceptSmsFromCfg;
import lt.jalvabex.igsmalarm.domain.Activities;
import lt.jalvabex.igsmalarm.domain.SelectedSmsForwards;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.enums.ActivityType;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;
import lt.jalvabex.igsmalarm.screens.AlarmActivity;
import lt.jalvabex.igsmalarm.screens.AlarmActivity_;
import lt.jalvabex.igsmalarm.screens.ControllersActivity_;
import lt.jalvabex.igsmalarm.screens.RNCActivity;
import lt.jalvabex.igsmalarm.tasks.RNCTask;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.follow;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.lastSentSms;
import static lt.jalvabex.igsmalarm.AppTestSupport.receiveSms;
import static lt.jalvabex.igsmalarm.AppTestSupport.setPasswordLock;
import static lt.jalvabex.igsmalarm.AppTestSupport.smsManager;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SMS jobs, each from the app's start: commands read from the phone, replies through the receiver. */
public class SmsExchangeJobsTest extends AppTestCase {

    /**
     * Number of the device that configuredDevice adds; the tests expect its commands to go to this
     * number and inject its replies from it.
     */
    private static final String PHONE = "+37060000001";
    /**
     * Configuration reply that configuredDevice injects before the screen starts, so that Boiler
     * and Siren rows already exist when a test clicks them.
     */
    private static final String CONFIG_REPLY = "C1:M01T000 Boiler,\nC2:M06T005 Siren,\nA:E21,B:10P00T30";
    /**
     * Fragment tag of the waiting dialog; a null lookup means the dialog has been dismissed.
     */
    private static final String WAITING = "fragment_sms_processing_dialog";

    @Test
    public void getConfigurationAsksTheDeviceAndItsReplyCreatesTheListedOutputs() {
        int id = addDevice("Summer house", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ControllersActivity_ screen = startApp().get();

        // Finds the button by its visible label, so a change to the string resource breaks this
        // lookup.
        click(find(screen.getWindow().getDecorView(), "Get configuration"));
        assertEquals(PHONE + ": AAAAAAAA CPARAM", lastSentSms());
        assertNotNull(fragment(screen, WAITING));

        // This reply numbers its second output C02 where CONFIG_REPLY writes C2, and the expected
        // rows show that both forms are read as outputs.
        receiveSms(PHONE, "C1:M01T000 Boiler,\nC02:M06T005 Siren,\nA:E10,B:10P00T30");

        assertEquals(Arrays.asList("Security", "Boiler", "Siren"), rowNames(screen));
        // The E10 in the reply's A field ends up as the stored value 10.
        assertEquals(10, DeviceConfig.getEParam(context(), id));
        // Once the configuration is read, the app follows up with a 77* request on its own, and
        // the waiting dialog is gone.
        assertEquals(PHONE + ": AAAAAAAA 77*", lastSentSms());
        assertNull(fragment(screen, WAITING));
    }

    @Test
    public void aSplitDeviceAsksForItsPartitionsAndTheChosenOneIsStored() {
        int id = addDevice("Summer house", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ControllersActivity_ screen = startApp().get();
        click(find(screen.getWindow().getDecorView(), "Get configuration"));

        // Unlike the reply in the previous test, this one makes the app send RPARAM instead of
        // finishing, and the partition names come back in a second SMS.
        receiveSms(PHONE, "C1:M01T000 Boiler,\nA:E21,B:20P01T30");
        assertEquals(PHONE + ": AAAAAAAA RPARAM", lastSentSms());
        receiveSms(PHONE, "R01:Garage,\nR02:House,");

        AlertDialog choice = (AlertDialog) ((DialogFragment) fragment(screen, "fragment_message_dialog")).getDialog();
        // The list puts a leading All zones entry before the device's partitions, so item 2 is
        // House and the stored partition number is that same index.
        assertEquals(Arrays.asList("All zones", "Garage", "House"), texts(shadowOf(choice).getItems()));
        shadowOf(choice).clickOnItem(2);
        idle();

        assertEquals(2, DeviceConfig.getCurretnPartitionNumber(context(), id));
        View security = row(screen, "Security");
        assertEquals("Zone: House", text(security, R.id.itemControllerPartiionTextView));
        click(security.findViewById(R.id.itemControllerOnButton));
        // With a single zone chosen, arming sends 93* and then 77*, not the whole-system command.
        assertEquals(PHONE + ": AAAAAAAA 93* 77*", lastSentSms());
    }

    @Test
    public void withASecondDeviceOnTheNumberInAllZonesBothSingleZonesAreOffered() {
        int id = addDevice("Summer house", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfig.setPartitionsNames(context(), id, Arrays.asList("All zones", "Garage", "House"));
        // A second device on the same number is set to partition 0, which is All zones, so the
        // dialog for the first device leaves that entry out and offers only the single zones.
        DeviceConfig.setCurrentPartitionNumber(context(), addDevice("Barn", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY), 0);
        ControllersActivity_ screen = startApp().get();

        new ChoicePartitionDialog().showChoosePartitionDialog(screen, id);

        AlertDialog choice = (AlertDialog) ((DialogFragment) fragment(screen, "fragment_message_dialog")).getDialog();
        assertEquals(Arrays.asList("Garage", "House"), texts(shadowOf(choice).getItems()));
    }

    @Test
    public void thePartitionChoiceRestoredAfterARotationIsBuiltOnTheNewScreen() {
        int id = addDevice("Summer house", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfig.setPartitionsNames(context(), id, Arrays.asList("All zones", "Garage", "House"));
        ActivityController<ControllersActivity_> app = startApp();
        new ChoicePartitionDialog().showChoosePartitionDialog(app.get(), id);
        // Lets the dialog fragment commit before the activity is recreated, so the fragment
        // manager saves it.
        idle();

        ControllersActivity_ rotated = app.recreate().get();

        AlertDialog choice = (AlertDialog) ((DialogFragment) fragment(rotated, "fragment_message_dialog")).getDialog();
        // The rebuilt dialog wraps the new activity in a ContextWrapper, so its base context must
        // be the recreated screen and not the destroyed one.
        assertSame(rotated, ((ContextWrapper) choice.getContext()).getBaseContext());
    }

    @Test
    public void thePartitionChoiceRestoredAfterTheProcessWasKilledListsTheSameDevicesZones() throws Exception {
        int id = addDevice("Summer house", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        DeviceConfig.setPartitionsNames(context(), id, Arrays.asList("All zones", "Garage", "House"));
        ActivityController<ControllersActivity_> app = startApp();
        new ChoicePartitionDialog().showChoosePartitionDialog(app.get(), id);
        idle();

        // Clears the dialog's context and deviceId statics, so the zone list below can only come
        // from the saved instance state.
        ControllersActivity_ restored = restoredAfterProcessDeath(app, ChoicePartitionDialog.class, "context", "deviceId");

        AlertDialog choice = (AlertDialog) ((DialogFragment) fragment(restored, "fragment_message_dialog")).getDialog();
        assertEquals(Arrays.asList("All zones", "Garage", "House"), texts(shadowOf(choice).getItems()));
    }

    @Test
    public void securityButtonsSendTheModelsCommandAndTheStatusReplyShowsOnTheRow() {
        // GSMALARM_420 is used here because arming and disarming expect 55* and 00*, which the
        // test ties to this model.
        configuredDevice(DeviceModel.GSMALARM_420);
        ControllersActivity_ screen = startApp().get();

        click(row(screen, "Security").findViewById(R.id.itemControllerOnButton));
        assertEquals(PHONE + ": AAAAAAAA 55*", lastSentSms());
        // The status reply alone switches the row's icon text; no other step between sending and
        // checking touches it.
        receiveSms(PHONE, "System armed");
        assertEquals("Armed", text(row(screen, "Security"), R.id.itemControllerIconTextView));

        click(row(screen, "Security").findViewById(R.id.itemControllerOffButton));
        assertEquals(PHONE + ": AAAAAAAA 00*", lastSentSms());
        receiveSms(PHONE, "System disarmed");
        assertEquals("Disarmed", text(row(screen, "Security"), R.id.itemControllerIconTextView));
    }

    @Test
    public void withTheArmLockAWrongPasswordSendsNothing() {
        configuredDevice(DeviceModel.GSMALARM_420);
        // Requires the password 1234 before arming; the key names the setting that turns this
        // check on.
        setPasswordLock("1234", R.string.KEY_REQ_PASS_THEN_SECYRITY_ON);
        ControllersActivity_ screen = startApp().get();
        // Drops whatever startup sent, so the null check below covers only what follows the click.
        smsManager().clearLastSentTextMessageParams();

        click(row(screen, "Security").findViewById(R.id.itemControllerOnButton));
        // The password dialog is a fragment under the tag enter_password, opened in place of
        // sending the command.
        AlertDialog password = (AlertDialog) ((DialogFragment) fragment(screen, "enter_password")).getDialog();
        ((EditText) password.findViewById(R.id.dialogPassPasswordEditText)).setText("9999");
        click(password.getButton(AlertDialog.BUTTON_POSITIVE));

        assertNull(lastSentSms());
        assertEquals(context().getString(R.string.dialog_password_wrong_password_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void outputButtonsSendTheirCommandsAfterTheSirenConfirmationAndTheReplySetsTheRows() {
        int id = configuredDevice(DeviceModel.GSMALARM_420);
        ControllersActivity_ screen = startApp().get();

        click(row(screen, "Boiler").findViewById(R.id.itemControllerOnButton));
        // Boiler's on command goes out together with the 99* request in one SMS.
        assertEquals(PHONE + ": AAAAAAAA 11* 99*", lastSentSms());

        // Resets the last sent text so the Cancel branch can be shown to send nothing.
        smsManager().clearLastSentTextMessageParams();
        click(row(screen, "Siren").findViewById(R.id.itemControllerOnButton));
        // The Siren asks for confirmation first; the negative button must leave nothing sent.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE));
        assertNull(lastSentSms());
        click(row(screen, "Siren").findViewById(R.id.itemControllerOnButton));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(PHONE + ": AAAAAAAA 22* 99*", lastSentSms());

        // One reply with a line per output updates each row by name: ON shows the on drawable and
        // OFF the off drawable.
        receiveSms(PHONE, "Boiler: ON\nSiren: OFF");
        assertEquals(R.drawable.shape_switch_on, background(row(screen, "Boiler")));
        assertEquals(R.drawable.shape_switch_off, background(row(screen, "Siren")));
    }

    @Test
    public void refreshSendsTheTickedRequestsAndTheRepliesUpdateRowsAndTemperature() {
        int id = configuredDevice(DeviceModel.GSMALARM_500);
        ControllersActivity_ screen = startApp().get();
        // Counts the SENT log entries already made while the device was set up, so only what
        // refresh adds is compared.
        int sentBefore = sentTexts(id).size();

        click(refreshIcon(screen));
        List<String> sent = sentTexts(id);
        // With the default ticks, refresh sends two separate SMS, 99* and then 77*, each logged on
        // its own.
        assertEquals(Arrays.asList("AAAAAAAA 99*", "AAAAAAAA 77*"), sent.subList(sentBefore, sent.size()));

        receiveSms(PHONE, "System disarmed\nBoiler: ON\nSiren: OFF");
        // Temperatures come in a separate reply; the action bar frame becomes visible and shows 21
        // as the exact text of a view.
        receiveSms(PHONE, "Room: T=21C\nOutside: T=-5C");
        assertEquals("Disarmed", text(row(screen, "Security"), R.id.itemControllerIconTextView));
        assertEquals(R.drawable.shape_switch_on, background(row(screen, "Boiler")));
        View temperatures = screen.getSupportActionBar().getCustomView().findViewById(R.id.actionBarTemperaturesFrameLayout);
        assertEquals(View.VISIBLE, temperatures.getVisibility());
        assertNotNull(find(temperatures, "21"));
    }

    @Test
    public void longPressOnRefreshChoosesWhatTheNextRefreshAsksFor() {
        int id = configuredDevice(DeviceModel.GSMALARM_500);
        ControllersActivity_ screen = startApp().get();

        refreshIcon(screen).performLongClick();
        // The long press opens a multi-choice dialog tagged ControllersActivity; each clickOnItem
        // toggles one choice.
        AlertDialog choices = (AlertDialog) ((DialogFragment) fragment(screen, "ControllersActivity")).getDialog();
        shadowOf(choices).clickOnItem(0);
        shadowOf(choices).clickOnItem(1);
        shadowOf(choices).clickOnItem(2);
        click(choices.getButton(AlertDialog.BUTTON_POSITIVE));
        int sentBefore = sentTexts(id).size();

        click(refreshIcon(screen));
        List<String> sent = sentTexts(id);
        // With the first three choices toggled, refresh sends a single SMS holding only 98*.
        assertEquals(Arrays.asList("AAAAAAAA 98*"), sent.subList(sentBefore, sent.size()));
    }

    @Test
    public void aReplyRedrawsTheScreenAndClosesTheWaitingDialogButAnUnknownNumberChangesNothing() {
        int id = configuredDevice(DeviceModel.GSMALARM_500);
        ControllersActivity_ screen = startApp().get();
        click(refreshIcon(screen));
        // Log size before any reply, so the unknown number below can be shown to add nothing.
        long logged = DB.instance(context()).getActivitiesReDao().countOf();

        // A reply from a number that no device uses keeps the waiting dialog open, logs nothing
        // and leaves the Security text empty.
        receiveSms("+37069999999", "System armed");
        assertNotNull(fragment(screen, WAITING));
        assertEquals(logged, DB.instance(context()).getActivitiesReDao().countOf());
        assertEquals("", text(row(screen, "Security"), R.id.itemControllerIconTextView));

        receiveSms(PHONE, "System armed");
        assertNull(fragment(screen, WAITING));
        assertEquals("Armed", text(row(screen, "Security"), R.id.itemControllerIconTextView));
    }

    @Test
    public void aReplyIsForwardedToTheNumbersTakingItsTypeAndLoggedAsForwarded() {
        int id = configuredDevice(DeviceModel.GSMALARM_500);
        DeviceConfig.setSmsForward(context(), id, true);
        // This number takes only security status replies, while the second one takes only
        // temperatures.
        forwardTo(id, "+37061111111", "Jonas", SmsForwardOption.SECURITY_STATUS);
        forwardTo(id, "+37062222222", "Ona", SmsForwardOption.TEMPERATURES);
        startApp();

        receiveSms(PHONE, "System armed");

        // A status reply reaches only the number that takes SECURITY_STATUS; the temperatures
        // number gets nothing.
        assertEquals("+37061111111: System armed", lastSentSms());
        List<String> forwarded = new ArrayList<>();
        for (Activities activity : DB.instance(context()).getActivities(id)) {
            if (activity.getAction() == ActivityType.FORWARDED) {
                // Builds the same header: text form that the assertion below expects, for
                // FORWARDED entries only.
                forwarded.add(activity.getHeaderText() + ": " + activity.getSmsText());
            }
        }
        // The log header names both the recipient and the number the reply was sent to.
        assertEquals(Arrays.asList("Forwarded to Jonas (+37061111111): System armed"), forwarded);
    }

    @Test
    public void anSmsFromAnAcceptedNumberUpdatesTheDeviceThatAcceptsIt() {
        int id = configuredDevice(DeviceModel.GSMALARM_500);
        DeviceConfig.setAcceptSmsFrom(context(), id, true);
        // Registers a number other than the device's that this device accepts SMS from; the flag
        // set above turns that acceptance on.
        DB.instance(context()).getAcceptSmsFromCfgDao().create(new AcceptSmsFromCfg(id, "+37063333333", "Guard"));
        ControllersActivity_ screen = startApp().get();

        // The reply comes from the accepted number, yet it updates the device that accepts it.
        receiveSms("+37063333333", "System armed");

        assertEquals("Armed", text(row(screen, "Security"), R.id.itemControllerIconTextView));
    }

    @Test
    public void anAlarmWhileArmedRingsAndVibratesUntilStoppedAndCanCallTheDevice() throws Exception {
        configuredDevice(DeviceModel.GSMALARM_500);
        // Gives every media source a 60000 ms duration and no preparation delay, so the shadow
        // player can prepare and play the alarm sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ControllersActivity_ screen = startApp().get();
        // The device has to be armed first, since the test name ties the alarm screen to an alarm
        // that comes while armed.
        receiveSms(PHONE, "System armed");

        receiveSms(PHONE, "ALARM: Zone 2 Kitchen");

        // follow takes the activity the screen started and builds it, so the alarm screen is
        // checked as launched by the reply.
        ActivityController<AlarmActivity_> alarm = follow(screen, AlarmActivity_.class);
        assertEquals("ALARM: Zone 2 Kitchen", text(alarm.get().getWindow().getDecorView(), R.id.alarmSmsText));
        Notification notification = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Alarm!", shadowOf(notification).getContentTitle());
        // The player sits in a private field of the alarm activity's superclass, which is why
        // field looks there.
        MediaPlayer player = (MediaPlayer) field(alarm.get(), "mMediaPlayer");
        assertTrue(player.isLooping() && player.isPlaying());
        ShadowVibrator vibrator = shadowOf((Vibrator) context().getSystemService(Context.VIBRATOR_SERVICE));
        // Polls for up to 100 × 20 ms = 2 s, as the vibrator may start only after setup has
        // returned.
        for (int i = 0; i < 100 && !vibrator.isVibrating(); i++) {
            Thread.sleep(20);
        }
        assertTrue(vibrator.isVibrating());

        click(find(alarm.get().getWindow().getDecorView(), context().getString(R.string.close)));
        assertTrue(alarm.get().isFinishing());
        // Destroying the finished screen must stop the player that was looping.
        alarm.pause().stop().destroy();
        assertFalse(player.isPlaying());

        // Builds a second alarm screen from the same intent to check the call button on its own.
        ActivityController<AlarmActivity_> again = Robolectric.buildActivity(AlarmActivity_.class, alarm.get().getIntent()).setup();
        click(again.get().findViewById(R.id.alarmCallButton));
        Intent call = shadowOf(again.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call goes to the number of the device that raised the alarm, and the screen finishes
        // once the call has started.
        assertEquals(PHONE, call.getData().getSchemeSpecificPart());
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
    }

    @Test
    public void aSecondAlarmsNotificationOpensAndCallsThatDevice() {
        int first = addDevice("Summer house", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int second = addDevice("Garage", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));

        // Each alarm screen is shown and then destroyed, the second one after the first.
        alarm(first).pause().stop().destroy();
        alarm(second).pause().stop().destroy();

        Notification notification = shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // The notification that comes first carries the second device's id both in its content
        // intent and in its first action, so opening it or tapping the action reaches the newer
        // alarm's device.
        assertEquals(second, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("DEVICE_ID", -1));
        assertEquals(second, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getIntExtra("DEVICE_ID", -1));
    }

    @Test
    public void theAlarmsCallActionCallsTheDeviceOnlyOnce() {
        int device = addDevice("Summer house", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        Intent callAction = new Intent(context(), ControllersActivity_.class)
                .setAction(AlarmActivity.ACTION_CALL_TO_DEVICE).putExtra("DEVICE_ID", device);

        // Starting the screen with the call action and a DEVICE_ID starts a call during setup.
        ActivityController<ControllersActivity_> screen = Robolectric.buildActivity(ControllersActivity_.class, callAction).setup();
        assertEquals(Intent.ACTION_CALL, shadowOf(screen.get()).getNextStartedActivity().getAction());
        // getNextStartedActivity takes the call off the queue, so a null after pause and resume
        // means no second call was started.
        screen.pause().resume();

        assertNull(shadowOf(screen.get()).getNextStartedActivity());
    }

    @Test
    public void theNoReplyScreenGivesTheLockScreenBackWhenClosed() {
        // A 1000 ms sound is enough for the no-reply screen to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ActivityController<RNCActivity> rnc = Robolectric.buildActivity(RNCActivity.class).setup();
        KeyguardManager.KeyguardLock lock = ((KeyguardManager) context().getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("test");
        // The lock is read through a fresh KeyguardLock from the manager; while the no-reply
        // screen is open it reports the lock screen as turned off.
        assertFalse(shadowOf(lock).isEnabled());

        click(find(rnc.get().getWindow().getDecorView(), context().getString(R.string.close)));
        rnc.pause().stop().destroy();

        assertTrue(shadowOf(lock).isEnabled());
    }

    @Test
    public void theWaitingDialogCountsShowsSentAndDeliveredAndAfter120sOpensTheNoReplyScreen() throws Exception {
        configuredDevice(DeviceModel.GSMALARM_500);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Thread[] rncThread = new Thread[1];
        // Runs each AsyncTask on a new real thread and keeps it, so the countdown task can be
        // interrupted from the test.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            rncThread[0] = new Thread(task);
            rncThread[0].start();
        });
        ControllersActivity_ screen = startApp().get();

        click(refreshIcon(screen));
        View waiting = ((DialogFragment) fragment(screen, WAITING)).getView();
        TextView seconds = (TextView) waiting.findViewById(R.id.smsProcessingSecondsTextView);
        // Waits up to 100 × 50 ms = 5 s for the seconds counter to show text, idling the main
        // looper each time so posted updates reach the view.
        for (int i = 0; i < 100 && seconds.getText().length() == 0; i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(Integer.parseInt(seconds.getText().toString()) >= 1);

        ShadowSmsManager.TextSmsParams sms = smsManager().getLastSentTextMessageParams();
        // Fires the pending intents that the shadow SmsManager stored with the last SMS; RESULT_OK
        // for both sent and delivered adds both lines to the dialog's log.
        sms.getSentIntent().send(screen, Activity.RESULT_OK, null);
        sms.getDeliveryIntent().send(screen, Activity.RESULT_OK, null);
        idle();
        String log = text(waiting, R.id.smsProcessingLogTextView);
        assertTrue(log, log.contains(context().getString(R.string.sms_sent_status_sms_sent)));
        assertTrue(log, log.contains(context().getString(R.string.sms_sent_status_sms_delivered)));

        // RNCTask counts a second after each sleep, interrupted or not: this runs its 120 s at once.
        for (int i = 0; i < 1000 && rncThread[0].isAlive(); i++) {
            rncThread[0].interrupt();
            rncThread[0].join(5);
        }
        // Runs what the countdown posted when it ended: the waiting dialog goes away and the
        // no-reply screen is started with the 120 s timeout message.
        idle();
        assertNull(fragment(screen, WAITING));
        RNCActivity rnc = follow(screen, RNCActivity.class).get();
        assertEquals(String.format(context().getString(R.string.sms_send_error_time_out), 120), text(rnc.getWindow().getDecorView(), R.id.rncMessage));
    }

    @Test
    public void aFailedSendClosesTheWaitingDialogWithAnErrorMessage() throws Exception {
        configuredDevice(DeviceModel.GSMALARM_500);
        ControllersActivity_ screen = startApp().get();
        click(refreshIcon(screen));

        // Reports a generic failure for the sent intent, which closes the waiting dialog and opens
        // a message dialog with the send error.
        smsManager().getLastSentTextMessageParams().getSentIntent().send(screen, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        idle();

        assertNull(fragment(screen, WAITING));
        AlertDialog error = (AlertDialog) ((DialogFragment) fragment(screen, "fragment_message_dialog")).getDialog();
        assertEquals(context().getString(R.string.sms_send_error_message), shadowOf(error).getMessage().toString());
    }

    @Test
    public void aRotationKeepsOneTimerCountdownAndSetOfReceiversForTheWaitingDialog() throws Exception {
        configuredDevice(DeviceModel.GSMALARM_500);
        ActivityController<ControllersActivity_> app = startApp();
        click(refreshIcon(app.get()));
        // Private statics read before the rotation: the dialog's timer thread and the countdown's
        // single instance.
        Thread timer = (Thread) declared(SmsProcessingDialog.class, null, "timerThread");
        Object countdown = declared(RNCTask.class, null, "instance");

        app.recreate();
        idle();
        // The timer held before the rotation must end when interrupted; the join gives it up to
        // 500 ms.
        timer.interrupt();
        timer.join(500);

        assertFalse(timer.isAlive());
        // The rotation must not replace the countdown, so the static holds the same instance as
        // before.
        assertSame(countdown, declared(RNCTask.class, null, "instance"));
        int receivers = 0;
        for (Object receiver : ((Map<?, ?>) declared(LocalBroadcastManager.class, LocalBroadcastManager.getInstance(context()), "mReceivers")).keySet()) {
            // Receiver classes nested in SmsProcessingDialog have names beginning with its name,
            // so counting by that prefix catches them; a registration left behind by the destroyed
            // screen would push the count above 2.
            receivers += receiver.getClass().getName().startsWith(SmsProcessingDialog.class.getName()) ? 1 : 0;
        }
        assertEquals(2, receivers);
    }

    @Test
    public void anErrorMessageRestoredAfterTheProcessWasKilledShowsAgain() throws Exception {
        configuredDevice(DeviceModel.GSMALARM_500);
        ActivityController<ControllersActivity_> app = startApp();
        click(refreshIcon(app.get()));
        smsManager().getLastSentTextMessageParams().getSentIntent().send(app.get(), SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        idle();

        // Clears the three statics that MessageDialog holds, so the message shown again can only
        // come from the saved state.
        ControllersActivity_ restored = restoredAfterProcessDeath(app, MessageDialog.class, "messageSeverity", "messageTitle", "messageText");

        AlertDialog error = (AlertDialog) ((DialogFragment) fragment(restored, "fragment_message_dialog")).getDialog();
        assertEquals(context().getString(R.string.sms_send_error_message), shadowOf(error).getMessage().toString());
    }

    @Test
    public void theCommandTableIsSeededAgainOnlyForANewDbVersion() {
        DB db = DB.instance(context());
        // Empties the command table so that a reseed shows up as rows coming back.
        db.getSmsActionReDao().delete(db.getSmsActionReDao().queryForAll());

        new InitData(context());
        // With the stored DB version unchanged, InitData adds nothing and the table stays empty.
        assertEquals(0, db.getSmsActionReDao().countOf());

        // After DB_VERSION is changed to 101, the next InitData fills the table again, which the
        // CPARAM row for GSMALARM_500 shows.
        SettingsUtils.setInt(context(), "DB_VERSION", 101);
        new InitData(context());
        assertEquals("%s CPARAM", db.getSmsAction(DeviceModel.GSMALARM_500, null, null, CAction.GET_DEVICE_CONFIG).getSmsText());
    }

    @Test
    public void aOneSmsRefreshWithACommandMissingForTheModelShowsTheErrorAndSendsTheRest() {
        int id = configuredDevice(DeviceModel.GSMALARM_500);
        // Puts all refresh requests into one SMS instead of one SMS each.
        DeviceConfig.setSendRefreshActionsPerOneSms(context(), id, true);
        DB db = DB.instance(context());
        // Deletes the model's control STATUS command, so building the combined refresh meets a
        // missing command.
        db.getSmsActionReDao().delete(db.getSmsAction(DeviceModel.GSMALARM_500, CType.CONTROL, null, CAction.STATUS));
        ControllersActivity_ screen = startApp().get();

        click(refreshIcon(screen));

        assertNotNull(fragment(screen, "fragment_message_dialog"));
        // An error dialog is shown, yet the SMS still goes out; its text has two spaces after the
        // prefix and carries only 99*.
        assertEquals(PHONE + ": AAAAAAAA  99*", lastSentSms());
    }

    @Test
    public void theAlarmScreenReleasesItsWakeLockWhenClosed() {
        int id = configuredDevice(DeviceModel.GSMALARM_500);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ActivityController<AlarmActivity_> alarm = Robolectric.buildActivity(AlarmActivity_.class,
                new Intent(context(), AlarmActivity_.class).putExtra("DEVICE_ID", id)).setup();
        // Setting up the alarm screen takes a wake lock that is held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        alarm.pause().stop().destroy();
        // Destroying the screen releases the same lock, read again as the latest one.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Adds the device and injects CONFIG_REPLY before startApp, so the outputs and the stored
     * configuration exist when the screen first loads.
     */
    private static int configuredDevice(DeviceModel model) {
        int id = addDevice("Summer house", PHONE, model, DeviceWorkingMode.SECURITY);
        receiveSms(PHONE, CONFIG_REPLY);
        return id;
    }

    private static ActivityController<AlarmActivity_> alarm(int deviceId) {
        // Gives the alarm screen the device id and an SMS text, which is all that its setup here
        // relies on.
        Intent intent = new Intent(context(), AlarmActivity_.class).putExtra("DEVICE_ID", deviceId).putExtra("SMS_TEXT", "ALARM");
        // setup runs create, start and resume, so the screen is live, with its sound and
        // notification, when it is returned.
        return Robolectric.buildActivity(AlarmActivity_.class, intent).setup();
    }

    private static void forwardTo(int deviceId, String phone, String name, SmsForwardOption option) {
        SmsForwardCfg cfg = new SmsForwardCfg(deviceId, phone, name);
        // The forward entry is stored first, so it is already in the database when the selection
        // that refers to it is created.
        DB.instance(context()).getSmsForwardCfgDao().create(cfg);
        DB.instance(context()).getSelectedSmsForwardOptionDao().create(new SelectedSmsForwards(cfg, option));
    }

    /**
     * Collects the texts of SENT log entries in the order getActivities returns them; callers
     * compare only the part added after a count taken earlier.
     */
    private static List<String> sentTexts(int deviceId) {
        List<String> texts = new ArrayList<>();
        for (Activities activity : DB.instance(context()).getActivities(deviceId)) {
            if (activity.getAction() == ActivityType.SENT) {
                texts.add(activity.getSmsText());
            }
        }
        return texts;
    }

    private static void click(View view) {
        // Idles afterwards so handlers, fragment transactions and broadcasts set off by the click
        // have run before the caller asserts.
        view.performClick();
        idle();
    }

    private static Object fragment(FragmentActivity screen, String tag) {
        // Drains the looper first, so a commit or dismiss that is still pending shows in the
        // lookup; a null return means no fragment has that tag.
        idle();
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View refreshIcon(ControllersActivity_ screen) {
        return screen.getSupportActionBar().getCustomView().findViewById(R.id.actionBarRefreshImageView);
    }

    /**
     * Scans only the rows the list has laid out as children, and fails with the names it did find
     * when no row matches.
     */
    private static View row(ControllersActivity_ screen, String name) {
        ListView list = (ListView) screen.findViewById(R.id.deviceControllersListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.itemControllerNameTextView))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name + " in " + rowNames(screen));
    }

    private static List<String> rowNames(ControllersActivity_ screen) {
        ListView list = (ListView) screen.findViewById(R.id.deviceControllersListView);
        List<String> names = new ArrayList<>();
        // Gives an empty list instead of failing when the screen has no controllers list.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.itemControllerNameTextView));
        }
        return names;
    }

    private static int background(View row) {
        // Returns the drawable resource that the icon's background was inflated from, so tests can
        // compare it with R.drawable ids.
        return shadowOf(row.findViewById(R.id.itemControllerIconImageView).getBackground()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static List<String> texts(CharSequence[] items) {
        List<String> texts = new ArrayList<>();
        for (CharSequence item : items) {
            texts.add(item.toString());
        }
        return texts;
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string; it
     * returns null when none matches, and click on that null fails.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen as Android restores it after killing the app's process, which drops the given statics. */
    private static ControllersActivity_ restoredAfterProcessDeath(ActivityController<ControllersActivity_> app, Class<?> type, String... statics) throws Exception {
        Bundle state = new Bundle();
        // Saves the state in the order a real stop does and then destroys the activity, so the
        // Bundle holds what the new screen restores.
        app.pause().saveInstanceState(state).stop().destroy();
        for (String name : statics) {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            // An int static is reset to 0 because Field.set rejects null for a primitive; any
            // other primitive type named here would make set throw.
            field.set(null, field.getType() == int.class ? (Object) 0 : null);
        }
        // Builds a new screen from the old intent and hands the saved Bundle to setup, as Android
        // does after the process is gone.
        return Robolectric.buildActivity(ControllersActivity_.class, app.get().getIntent()).setup(state).get();
    }

    /**
     * Reads a declared field of the given class, including a private one; a null owner reads a
     * static field.
     */
    private static Object declared(Class<?> type, Object owner, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField does not see inherited fields, so this looks one level up, in the
        // owner's direct superclass, and only there.
        Field field = owner.getClass().getSuperclass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}

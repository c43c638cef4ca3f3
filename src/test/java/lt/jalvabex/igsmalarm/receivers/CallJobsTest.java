/*
 * Exercises phone calls between the app and its devices. It covers outgoing calls from the call
 * icon, the gate button and a widget tap. It also covers incoming calls, which the app's call
 * listener times to decide whether the security controller switches and what goes into the device
 * history. Each test starts from one SECURITY device, "Home", that has a security controller.
 * phoneState replays each call state as the platform does, broadcast first and listener second,
 * and passSeconds moves the looper clock between states so ring and talk times come out exact.
 * Results are read back from ControllerConfig, DeviceConfig and DB.
 */
package lt.jalvabex.igsmalarm.receivers;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.Activities;
import lt.jalvabex.igsmalarm.domain.enums.ActivityType;
import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.screens.ControllersActivity_;
import lt.jalvabex.igsmalarm.screens.MainActivity;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.lastSentSms;
import static lt.jalvabex.igsmalarm.AppTestSupport.setPasswordLock;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Calls to and from devices. The receivers package is instrumented so that the call listener's
 * System.currentTimeMillis follows Robolectric's clock, and ring times pass without waiting.
 */
@Config(instrumentedPackages = "lt.jalvabex.igsmalarm.receivers")
public class CallJobsTest extends AppTestCase {

    private static final String DEVICE_PHONE = "+37060000001";

    /**
     * Set again before every test, since JUnit creates a new instance for each test method.
     */
    private int device;

    @Before
    public void addSecurityDevice() {
        device = addDevice("Home", DEVICE_PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // securityStatus reads this controller's status, so every ring test depends on it.
        DeviceConfig.createSecurityController(context(), device, "SECURITY", CType.SECURITY);
    }

    @Test
    public void theCallIconCallsTheDevice() {
        ControllersActivity_ screen = startApp().get();

        // The call icon sits in the action bar's custom view, not in the activity layout.
        screen.getSupportActionBar().getCustomView().findViewById(R.id.actionBarCallImageView).performClick();

        assertCall(shadowOf(screen).getNextStartedActivity(), DEVICE_PHONE);
    }

    @Test
    public void theGateButtonCallsTheGateAndShowsTheLastCallDate() {
        int gate = addDevice("Gate", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.GATE_CONTROL);
        ActivityController<ControllersActivity_> controller = startApp();
        ControllersActivity_ screen = controller.get();
        ((ViewPager) screen.findViewById(R.id.controllersPager)).setCurrentItem(1);
        // Lets the pager create the gate fragment's view before gatePage searches for it.
        idle();

        findButton(gatePage(screen), context().getString(R.string.GATE_CONTROL)).performClick();
        assertCall(shadowOf(screen).getNextStartedActivity(), "+37060000002");
        // Pausing and resuming makes the screen reload, so the date the click stored becomes
        // visible. The date must be non-empty and equal the text shown.
        controller.pause().resume();
        idle();

        String date = DeviceConfig.getLastEventDate(context(), gate);
        assertFalse(date.isEmpty());
        assertEquals(date, ((TextView) gatePage(screen).findViewById(R.id.itemControllerLastEventTextView)).getText().toString());
    }

    @Test
    public void aWidgetTapOnAGateDeviceOnlyOpensTheGates() {
        int gate = addDevice("Gate", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.GATE_CONTROL);
        // A password lock on app start is set so the test can show the gate path skips it: no
        // password fragment appears and nothing else is started.
        setPasswordLock("1234", R.string.KEY_REQ_PASS_THEN_APP_START);
        Intent widgetTap = new Intent(context(), MainActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7).putExtra("DEVICE_ID", gate);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, widgetTap).setup().get();
        idle();

        assertTrue(main.isFinishing());
        assertCall(shadowOf(main).getNextStartedActivity(), "+37060000002");
        // Only the call was started; a null here means nothing else followed it.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("enter_password"));
        assertFalse(DeviceConfig.getLastEventDate(context(), gate).isEmpty());
    }

    @Test
    public void aShortUnansweredRingFromTheDeviceArmsIt() {
        startApp();

        // The ring goes from RINGING straight to IDLE with no OFFHOOK, so it is unanswered. Five
        // seconds of it switches the controller from its initial NA to ON.
        ring(DEVICE_PHONE, 5);

        assertEquals(CStatus.ON, securityStatus());
        assertEquals(String.format(context().getString(R.string.toast_security_on), "Home"), ShadowToast.getTextOfLatestToast());
        List<Activities> history = DB.instance(context()).getActivities(device);
        assertEquals(1, history.size());
        assertEquals(ActivityType.RECEIVED, history.get(0).getAction());
        // The full SMS text is passed as the failure message, so a mismatch shows what was logged.
        assertTrue(history.get(0).getSmsText(), history.get(0).getSmsText().endsWith("Ringing 5 s, talk 0 s."));
    }

    @Test
    public void theRingSwitchesByTheEParameterOnlyWithinThreeToThirteenSecondsFromADevice() {
        // The test starts from ON so each ring shows whether it switched the controller.
        ControllerConfig.setStatus(context(), device, DeviceConfig.getSecurityControllerId(context(), device), CStatus.ON);

        // A 14 s ring is past the 13 s limit, so the controller stays ON. It is still logged: it
        // is one of the two history rows counted below.
        ring(DEVICE_PHONE, 14);
        assertEquals(CStatus.ON, securityStatus());

        DeviceConfig.setEParam(context(), device, 2);
        // With E set to 2, a 3 s ring switches the controller to OFF.
        ring(DEVICE_PHONE, 3);
        assertEquals(CStatus.OFF, securityStatus());

        DeviceConfig.setEParam(context(), device, 21);
        // A ring from a number no device has changes nothing and is not logged for this device.
        // The history therefore holds only the 14 s and 3 s rings, and no SMS was sent in reply to
        // any ring.
        ring("+37069999999", 5);
        assertEquals(CStatus.OFF, securityStatus());
        assertEquals(2, DB.instance(context()).getActivities(device).size());
        assertNull(lastSentSms());
    }

    @Test
    public void incomingAndOutgoingCallsWithTheDeviceAreLoggedInItsHistory() {
        // An answered incoming call: 1 s ringing, then 20 s off-hook, then idle.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, DEVICE_PHONE);
        passSeconds(1);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK, DEVICE_PHONE);
        passSeconds(20);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, DEVICE_PHONE);

        // The outgoing-call broadcast marks the next OFFHOOK as outgoing, so that call is logged
        // as SENT with 0 s ringing and 7 s talk.
        context().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, DEVICE_PHONE));
        idle();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK, DEVICE_PHONE);
        passSeconds(7);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, DEVICE_PHONE);

        List<String> history = new ArrayList<>();
        for (Activities row : DB.instance(context()).getActivities(device)) {
            // The part between "call " and " Ringing" is cut out, so the expected string does not
            // depend on how that text is formatted.
            history.add(row.getAction() + " " + row.getSmsText().replaceAll("call .* Ringing", "call Ringing"));
        }
        assertEquals("[RECEIVED Incoming call Ringing 1 s, talk 20 s., SENT Outgoing call Ringing 0 s, talk 7 s.]", history.toString());
        // Answered calls, incoming or outgoing, leave the security status at NA.
        assertEquals(CStatus.NA, securityStatus());
    }

    @Test
    public void anAnsweredCallFromTheNumberOfTwoDevicesLeavesNoRingTimeForTheNextCall() {
        // Two devices share one number, so one call matches both of them.
        addDevice("Garage", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        addDevice("Garage zone 2", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, "+37060000002");
        passSeconds(20);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.CALL_STATE_OFFHOOK, "+37060000002");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, "+37060000002");

        // ON shows this 5 s ring is timed from its own RINGING. Timed from the earlier call's
        // RINGING it would come to 25 s, over the limit that left security unchanged above.
        ring(DEVICE_PHONE, 5);

        assertEquals(CStatus.ON, securityStatus());
    }

    private CStatus securityStatus() {
        // The controller id is looked up each time rather than cached.
        return ControllerConfig.getStatus(context(), device, DeviceConfig.getSecurityControllerId(context(), device));
    }

    private static void ring(String number, int seconds) {
        // An unanswered ring lasting exactly the given number of seconds on the looper clock.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.CALL_STATE_RINGING, number);
        passSeconds(seconds);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, TelephonyManager.CALL_STATE_IDLE, number);
    }

    /**
     * A call state as the system reports it: the PHONE_STATE broadcast, then the callback of the
     * listener registered with TelephonyManager. The call's number goes with every state, as
     * Telecom sends it; the shadow's setCallState would drop it for all but RINGING.
     */
    private static void phoneState(String state, int callState, String number) {
        context().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        // The receiver finishes its work before the listener sees the same state.
        idle();
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).getListener().onCallStateChanged(callState, number);
        idle();
    }

    private static void passSeconds(int seconds) {
        // Moves the clock forward by exactly this many seconds and runs the main-looper tasks that
        // fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static void assertCall(Intent call, String number) {
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The tel: Uri is built with fromParts, so the number must match exactly, including the
        // plus sign.
        assertEquals(Uri.fromParts("tel", number, null), call.getData());
    }

    private static View gatePage(ControllersActivity_ screen) {
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            // Fragments with no view yet are skipped. The gate page is recognised by its
            // last-event text view.
            View lastCall = fragment.getView() == null ? null : fragment.getView().findViewById(R.id.itemControllerLastEventTextView);
            if (lastCall != null) {
                // The text view's parent is the row that findButton searches for the gate button.
                return (View) lastCall.getParent();
            }
        }
        throw new AssertionError("no gate page");
    }

    private static Button findButton(View root, String text) {
        // Only direct children are searched; a button inside a nested group is not found.
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof Button && text.equals(((Button) group.getChildAt(i)).getText().toString())) {
                return (Button) group.getChildAt(i);
            }
        }
        throw new AssertionError("no button " + text);
    }
}

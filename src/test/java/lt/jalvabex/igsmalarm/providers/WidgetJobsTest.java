/*
 * Drives the home-screen widget under Robolectric. A widget id is allocated on the shadow
 * AppWidgetManager, the configure activity named in the provider's info xml is started for it, and
 * a device row is tapped to bind the two. The tests then read back the stored widget row in DB and
 * the views the shadow host inflated for that id: name, icon, background and temperature. They
 * also check what later SMS, delete broadcasts and taps on the rendered widget do. The helpers run
 * in a fixed order: newWidget, then configure, then row, with bind chaining all three; tap, text
 * and background only read from views that already exist.
 */
package lt.jalvabex.igsmalarm.providers;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.screens.ControllersActivity_;
import lt.jalvabex.igsmalarm.screens.MainActivity;
import lt.jalvabex.igsmalarm.screens.WidgetConfigActivity;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.receiveSms;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetJobsTest extends AppTestCase {

    /**
     * SMS sent from this number reach the device that securityDevice adds. Other devices in these
     * tests use different numbers, so their rows and messages do not mix.
     */
    private static final String PHONE = "+37060000001";
    /**
     * The android XML namespace, needed by XmlResourceParser to read the android:initialLayout and
     * android:configure attributes of the provider info.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    @Test
    public void tappingASecurityDeviceBindsTheWidgetToIt() {
        int deviceId = securityDevice();
        // The temperature SMS arrives before the widget exists. The freshly bound widget must
        // still show it, as the "21" check below proves.
        receiveSms(PHONE, "Room: T=21C");
        int widgetId = newWidget();

        Activity screen = configure(widgetId);
        row(screen, "Summer house").performClick();

        // A configure activity must finish with RESULT_OK and return the widget id. The -1 default
        // makes a missing extra fail the assert instead of matching by chance.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        // get(0) expects the new widget to be the device's first and only stored widget.
        assertEquals(widgetId, DB.instance(context()).getWidgets(deviceId).get(0).getWidgetId());
        View widget = host().getViewFor(widgetId);
        assertEquals("Summer house", text(widget, R.id.widgetNameTextView));
        ImageView icon = (ImageView) widget.findViewById(R.id.widgetIconImageView);
        // The icon is checked through the resource the bitmap was created from, because the
        // widget's ImageView holds a BitmapDrawable, not the drawable resource itself.
        assertEquals(R.drawable.gallery_house, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
        // securityDevice ends with "SYSTEM ARMED", which is why the background is the "on" shape.
        assertEquals(R.drawable.shape_switch_on_with_alpha, background(widget));
        assertEquals("21", text(widget, R.id.widgetDeviceTemperatureTextView));
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widgetTemperatureLinearLayout).getVisibility());
    }

    @Test
    public void aDeviceWithoutSecurityControllerIsNotBound() {
        // Neither device gets a security controller. The two models are expected to give different
        // refusal toasts, one plain and one with a name, so both messages are checked.
        int plain = addDevice("Garage", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int named = addDevice("Barn", "+37060000003", DeviceModel.GSMALARM_330, DeviceWorkingMode.SECURITY);
        int widgetId = newWidget();

        Activity screen = configure(widgetId);
        row(screen, "Garage").performClick();
        assertEquals(context().getString(R.string.toast_device_must_have_security_controller), ShadowToast.getTextOfLatestToast());
        row(screen, "Barn").performClick();
        assertEquals(context().getString(R.string.toast_device_must_have_security_controller_with_name), ShadowToast.getTextOfLatestToast());

        // The screen stays open with RESULT_CANCELED, so no widget is bound and neither device
        // gets a row.
        assertFalse(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(DB.instance(context()).getWidgets(plain).isEmpty());
        assertTrue(DB.instance(context()).getWidgets(named).isEmpty());
    }

    @Test
    public void aStatusSmsRedrawsTheWidget() {
        int widgetId = bind(securityDevice(), "Summer house");

        // The test makes no widget call of its own, so the new "off" background can only come from
        // the app redrawing the widget when the status SMS arrives.
        receiveSms(PHONE, "SYSTEM DISARMED");

        assertEquals(R.drawable.shape_switch_off_with_alpha, background(host().getViewFor(widgetId)));
    }

    @Test
    public void aSystemDeleteRemovesTheWidgetRow() {
        int deviceId = securityDevice();
        int widgetId = bind(deviceId, "Summer house");

        // The delete broadcast is addressed to the provider component, as the system sends it.
        // idle runs the receiver before DB is read.
        Intent deleted = new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setComponent(provider());
        deleted.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        context().sendBroadcast(deleted);
        idle();

        assertTrue(DB.instance(context()).getWidgets(deviceId).isEmpty());
    }

    @Test
    public void aTapOpensTheControllersScreenOnTheDevice() {
        // An unrelated device is added first so the bound device is not on the first page. Pager
        // item 1 therefore proves the tap selects the widget's device.
        addDevice("Flat", "+37060000009", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int deviceId = securityDevice();
        int widgetId = bind(deviceId, "Summer house");

        Intent tap = tap(widgetId);
        assertEquals(widgetId, tap.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        ControllersActivity_ screen = startApp(tap).get();

        assertEquals(1, ((ViewPager) screen.findViewById(R.id.controllersPager)).getCurrentItem());
    }

    @Test
    public void aTapOnAGateWidgetOpensTheGates() {
        // A gate device has no security controller, yet bind still expects exactly one widget row
        // for it.
        int deviceId = addDevice("Gates", "+37060000004", DeviceModel.GSMALARM_220, DeviceWorkingMode.GATE_CONTROL);
        int widgetId = bind(deviceId, "Gates");

        // The tap intent alone makes MainActivity start ACTION_CALL to the gate number and finish
        // itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap(widgetId)).setup().get();

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.fromParts("tel", "+37060000004", null), call.getData());
        assertTrue(main.isFinishing());
    }

    /** A saved SECURITY device whose config sync created its security controller, then armed. */
    private static int securityDevice() {
        int deviceId = addDevice("Summer house", PHONE, DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // The security controller must exist before the status SMS, so the "SYSTEM ARMED" that
        // follows has a controller to switch.
        DeviceConfig.createSecurityController(context(), deviceId, "Security", CType.SECURITY);
        receiveSms(PHONE, "SYSTEM ARMED");
        return deviceId;
    }

    private static ShadowAppWidgetManager host() {
        // The shadow manager both allocates widget ids and inflates the provider's views, so
        // getViewFor returns what a launcher would show.
        return shadowOf(AppWidgetManager.getInstance(context()));
    }

    private static ComponentName provider() {
        return new ComponentName(context(), WidgetProvider.class);
    }

    private static int newWidget() {
        // The layout given here is the one configure asserts the info xml names as initialLayout.
        return host().createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    /** As the launcher does: the provider's meta-data names the info xml, whose configure activity is started. */
    private static Activity configure(int widgetId) {
        try {
            // The receiver's meta-data holds the resource id of the appwidget-provider xml.
            int infoXml = context().getPackageManager().getReceiverInfo(provider(), PackageManager.GET_META_DATA)
                    .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
            XmlResourceParser parser = context().getResources().getXml(infoXml);
            // The loop has no body because next() does the work: it advances until the root
            // element's start tag.
            while (parser.next() != XmlResourceParser.START_TAG) {
            }
            assertEquals("appwidget-provider", parser.getName());
            assertEquals(R.layout.widget_layout, parser.getAttributeResourceValue(ANDROID, "initialLayout", 0));
            String configure = parser.getAttributeValue(ANDROID, "configure");
            // Exactly one activity in the package may answer APPWIDGET_CONFIGURE, and it must be
            // the one the xml names. A mismatch between the manifest and the xml fails here.
            Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(context().getPackageName());
            List<ResolveInfo> found = context().getPackageManager().queryIntentActivities(intent, 0);
            assertEquals(1, found.size());
            assertEquals(configure, found.get(0).activityInfo.name);
            intent.setClassName(context(), configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            Activity screen = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup().get();
            // Runs the work the activity posted during setup before the caller searches its rows.
            idle();
            return screen;
        } catch (Exception e) {
            // Checked lookup and XML parsing exceptions become test failures.
            throw new AssertionError(e);
        }
    }

    /**
     * Only children attached to the ListView are searched, and the device name must match exactly.
     * An unknown name fails the test.
     */
    private static View row(Activity screen, String deviceName) {
        ListView list = (ListView) screen.findViewById(R.id.widgetDevicesListView);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (deviceName.equals(text(row, R.id.spinnerItemDeviceNameTextView))) {
                return row;
            }
        }
        throw new AssertionError("no row " + deviceName);
    }

    private static int bind(int deviceId, String deviceName) {
        int widgetId = newWidget();
        row(configure(widgetId), deviceName).performClick();
        // Exactly one stored widget is expected, so binding a second widget to the same device in
        // one test would fail here.
        assertEquals(1, DB.instance(context()).getWidgets(deviceId).size());
        return widgetId;
    }

    /** The activity intent that a tap on the widget starts. */
    private static Intent tap(int widgetId) {
        // The click fires the widget's pending intent, and idle lets it run.
        host().getViewFor(widgetId).findViewById(R.id.widget).performClick();
        idle();
        // The intent is taken from the application's shadow, not an activity's.
        // getNextStartedActivity consumes it, so the next call returns a later one or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int background(View widget) {
        // Returns the resource id the background drawable was built from; for example,
        // shape_switch_on_with_alpha while the device is armed.
        return shadowOf(widget.findViewById(R.id.widgetLinearLayout).getBackground()).getCreatedFromResId();
    }
}

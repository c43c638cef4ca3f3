/*
 * Robolectric tests that drive the device list screen (ControllersActivity_) and the device form
 * (DeviceConfigActivity) through menu clicks, dialogs and activity results. They then check what
 * was stored in DeviceConfig, DevicesManager and DB. Each test seeds devices with addDevice before
 * startApp, so the list screen starts with those pages already in place. The private helpers at
 * the bottom open the form, fill it, press dialog buttons and read back stored values, which keeps
 * each test a single user flow.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.jalvabex.igsmalarm.AppTestCase;
import lt.jalvabex.igsmalarm.AppTestSupport;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.RefreshActionCfg;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DevicesManager;

import static lt.jalvabex.igsmalarm.AppTestSupport.addDevice;
import static lt.jalvabex.igsmalarm.AppTestSupport.context;
import static lt.jalvabex.igsmalarm.AppTestSupport.follow;
import static lt.jalvabex.igsmalarm.AppTestSupport.idle;
import static lt.jalvabex.igsmalarm.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DeviceJobsTest extends AppTestCase {

    @Test
    public void aDeviceAddedFromTheMenuGetsItsPage() {
        // Seeding one device first means the pager starts with one page, so the menu add is what
        // creates the second page.
        addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ControllersActivity_ controllers = startApp().get();

        shadowOf(controllers).clickMenuItem(R.id.menu_add_device);
        // The add menu starts the form for a result. That same intent is fed into a separately
        // built DeviceConfigActivity, so the form sees exactly the extras the list screen chose.
        ShadowActivity.IntentForResult request = shadowOf(controllers).getNextStartedActivityForResult();
        DeviceConfigActivity config = Robolectric.buildActivity(DeviceConfigActivity.class, request.intent).setup().get();
        // Model spinner position 4 stores GSMALARM_500, as the model assertion below confirms.
        fill(config, "Garage", "+37060000002", 4);
        shadowOf(config).clickMenuItem(R.id.menu_save);

        assertTrue(config.isFinishing());
        // Robolectric does not route results between separately built activities, so the form's
        // result code and intent are handed to the list screen by hand. idle then lets the pager
        // rebuild.
        shadowOf(controllers).receiveResult(request.intent, shadowOf(config).getResultCode(), shadowOf(config).getResultIntent());
        idle();
        ViewPager pager = (ViewPager) controllers.findViewById(R.id.controllersPager);
        assertEquals(2, pager.getAdapter().getCount());
        // Two pages with current item 1 means the new device is appended after Home and shown at
        // once.
        assertEquals(1, pager.getCurrentItem());
        // Home was added first, so the test takes the second stored id as the new device.
        int added = DevicesManager.getDevicesIds(context()).get(1);
        assertEquals("Garage", DeviceConfig.getName(context(), added));
        assertEquals(DeviceModel.GSMALARM_500, DeviceConfig.getModel(context(), added));
        // Looking the device up by phone in DB gives the same id, so the DB row and the
        // DeviceConfig entry belong to one device.
        assertEquals(added, (int) DB.instance(context()).getDevicesByPhoneNumber("+37060000002").get(0).getId());
    }

    @Test
    public void aNewDeviceIsSavedOnlyWhenValidAndBackWithNoDeletesIt() {
        // With no device seeded, starting the app opens the form for a result by itself.
        ControllersActivity_ controllers = startApp().get();
        DeviceConfigActivity config = Robolectric.buildActivity(DeviceConfigActivity.class,
                shadowOf(controllers).getNextStartedActivityForResult().intent).setup().get();
        // A device row already exists in DB before anything is saved, so a new device gets its id
        // when the form opens.
        int deviceId = DB.instance(context()).getDevicesReDao().queryForAll().get(0).getId();
        Spinner model = (Spinner) config.findViewById(R.id.deviceConfigModelSpinner);
        // Position -1 means no model is chosen yet, so the user must pick one.
        assertEquals(-1, model.getSelectedItemPosition());

        // -1 leaves the spinner untouched, so the model is the only missing field.
        fill(config, "Garage", "+37060000002", -1);
        // Each refused save puts the error on the field at fault. The form stays open and the
        // device stays unsaved. The third case shows that a number without a leading plus is
        // rejected.
        assertSaveRefused(config, deviceId, R.id.deviceConfigModelTextView, R.string.valid_msg_must_complete);
        fill(config, "", "+37060000002", 4);
        assertSaveRefused(config, deviceId, R.id.deviceConfigNameEditText, R.string.valid_msg_must_complete);
        fill(config, "Garage", "37060000002", 4);
        assertSaveRefused(config, deviceId, R.id.deviceConfigPhoneNumberEditText, R.string.valid_msg_phone_must_start_with_plus);

        // Back on an unsaved new device raises the save-changes dialog. Pressing No there removes
        // both the pre-created DB row and the DeviceConfig entry.
        config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        clickDialogButton(config, "fragment_save_changes_dialog", DialogInterface.BUTTON_NEGATIVE);

        assertTrue(config.isFinishing());
        assertNull(DB.instance(context()).getDevicesReDao().queryForId(deviceId));
        assertFalse(DevicesManager.isExistDevice(context(), deviceId));
    }

    @Test
    public void editingADeviceLoadsItsValuesAndSavesAChange() {
        int deviceId = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.GATE_CONTROL);
        ControllersActivity_ controllers = startApp().get();

        // The device configuration menu opens the form for the device on screen; follow builds
        // that started activity.
        shadowOf(controllers).clickMenuItem(R.id.menu_device_configuration);
        DeviceConfigActivity config = follow(controllers, DeviceConfigActivity.class).get();

        assertEquals("Home", text(config, R.id.deviceConfigNameEditText));
        assertEquals("+37060000001", text(config, R.id.deviceConfigPhoneNumberEditText));
        assertEquals("Model 500", ((Spinner) config.findViewById(R.id.deviceConfigModelSpinner)).getSelectedItem().toString());
        // Working mode position 1 is how GATE_CONTROL shows in the spinner, and a save keeps that
        // mode, as the final assertion confirms.
        assertEquals(1, ((Spinner) config.findViewById(R.id.deviceConfigWorkingModeSpinner)).getSelectedItemPosition());
        ((EditText) config.findViewById(R.id.deviceConfigNameEditText)).setText("Cottage");
        shadowOf(config).clickMenuItem(R.id.menu_save);

        assertTrue(config.isFinishing());
        assertEquals("Cottage", DeviceConfig.getName(context(), deviceId));
        assertEquals(DeviceWorkingMode.GATE_CONTROL, DeviceConfig.getWorkingMode(context(), deviceId));
    }

    @Test
    public void onlyAModelChangeResetsTheRefreshActionsAndNoKeepsAnEditedDevice() {
        int deviceId = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // Index 2 of the stored refresh actions is GET_TEMERATURES. It is checked here so that a
        // later reset becomes visible.
        RefreshActionCfg temperatures = refreshActions(deviceId).get(2);
        temperatures.setChecked(true);
        DB.instance(context()).getRefreshActionCfgDao().update(temperatures);

        DeviceConfigActivity config = openConfig(deviceId);
        ((EditText) config.findViewById(R.id.deviceConfigNameEditText)).setText("Cottage");
        shadowOf(config).clickMenuItem(R.id.menu_save);
        // A save that changes only the name keeps the manually checked flag.
        assertEquals("GET_TEMERATURES=true", describe(refreshActions(deviceId).get(2)));

        config = openConfig(deviceId);
        ((Spinner) config.findViewById(R.id.deviceConfigModelSpinner)).setSelection(5);
        idle();
        shadowOf(config).clickMenuItem(R.id.menu_save);
        List<String> actions = new ArrayList<String>();
        for (RefreshActionCfg action : refreshActions(deviceId)) {
            actions.add(describe(action));
        }
        // After the model change the list is replaced by four entries with only the first two
        // checked and no temperatures entry, so the earlier manual check is gone.
        assertEquals(Arrays.asList("GET_SECURITY_STATUS=true", "GET_CONTROLERS_STATUS=true",
                "GET_TRIGGERED_ZONES=false", "GET_DEVICE_CONDITION=false"), actions);
        assertEquals(DeviceModel.GSMALARM_600, DeviceConfig.getModel(context(), deviceId));

        config = openConfig(deviceId);
        ((EditText) config.findViewById(R.id.deviceConfigNameEditText)).setText("Barn");
        // Back after an unsaved rename asks the same save-changes question. Pressing No discards
        // the edit, so the name stays Cottage and the device is not removed.
        config.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        clickDialogButton(config, "fragment_save_changes_dialog", DialogInterface.BUTTON_NEGATIVE);
        assertTrue(config.isFinishing());
        assertEquals("Cottage", DeviceConfig.getName(context(), deviceId));
        assertEquals(Arrays.asList(deviceId), DevicesManager.getDevicesIds(context()));
    }

    @Test
    public void yesDeletesTheShownDeviceAndRebuildsThePager() {
        int home = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        int garage = addDevice("Garage", "+37060000002", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ControllersActivity_ controllers = startApp().get();

        // The delete menu acts on the page shown, which is Home as the first device. The positive
        // button of the latest AlertDialog confirms.
        shadowOf(controllers).clickMenuItem(R.id.menu_delete_device);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(Arrays.asList(garage), DevicesManager.getDevicesIds(context()));
        assertNull(DB.instance(context()).getDevicesReDao().queryForId(home));
        assertEquals(1, ((ViewPager) controllers.findViewById(R.id.controllersPager)).getAdapter().getCount());
        // The action bar's custom view shows the remaining device's name, so the title follows the
        // pager rebuild.
        TextView name = (TextView) controllers.getSupportActionBar().getCustomView().findViewById(R.id.spinnerSelectedItemDeviceNameTextView);
        assertEquals("Garage", name.getText().toString());
    }

    @Test
    public void noKeepsTheDeviceAndDeletingTheLastOneAsksForANewOne() {
        int home = addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        ControllersActivity_ controllers = startApp().get();

        shadowOf(controllers).clickMenuItem(R.id.menu_delete_device);
        // The negative button leaves the device list and the pager unchanged.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(Arrays.asList(home), DevicesManager.getDevicesIds(context()));
        assertEquals(1, ((ViewPager) controllers.findViewById(R.id.controllersPager)).getAdapter().getCount());

        shadowOf(controllers).clickMenuItem(R.id.menu_delete_device);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(DevicesManager.getDevicesIds(context()).isEmpty());
        // With no devices left, the pager view is gone and the list screen starts the form for a
        // result without DEVICE_ID, that is, as a new device.
        assertNull(controllers.findViewById(R.id.controllersPager));
        Intent next = shadowOf(controllers).getNextStartedActivityForResult().intent;
        assertEquals(DeviceConfigActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("DEVICE_ID"));
    }

    @Test
    public void withTheConfigLockTheDeleteQuestionFollowsThePasswordEvenAfterACancelledSettingsPassword() {
        addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        // With this lock, the settings menu asks for the password first. Cancelling that dialog
        // must not leave settings queued up behind the next password prompt.
        AppTestSupport.setPasswordLock("1234", R.string.KEY_REQ_PASS_THEN_ENTER_TO_CONFIG);
        ControllersActivity_ controllers = startApp().get();
        shadowOf(controllers).clickMenuItem(R.id.menu_settings);
        AppTestSupport.dialog(controllers, "enter_password").cancel();
        idle();

        // Delete also asks for the password. After the right one, no activity starts (settings
        // stays closed) and the delete question appears instead.
        shadowOf(controllers).clickMenuItem(R.id.menu_delete_device);
        AlertDialog password = (AlertDialog) AppTestSupport.dialog(controllers, "enter_password");
        ((EditText) password.findViewById(R.id.dialogPassPasswordEditText)).setText("1234");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(shadowOf(controllers).getNextStartedActivity());
        assertEquals(context().getString(R.string.dialog_message_do_you_want_delete_device),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void withTheConfigLockTheRotatedPasswordStillOpensTheNewDeviceFormForItsResult() {
        addDevice("Home", "+37060000001", DeviceModel.GSMALARM_500, DeviceWorkingMode.SECURITY);
        AppTestSupport.setPasswordLock("1234", R.string.KEY_REQ_PASS_THEN_ENTER_TO_CONFIG);
        ActivityController<ControllersActivity_> app = startApp();
        shadowOf(app.get()).clickMenuItem(R.id.menu_add_device);
        // recreate stands in for a rotation while the password dialog is open. The dialog is read
        // from the new instance, so it must survive recreation.
        ControllersActivity_ rotated = app.recreate().get();

        AlertDialog password = (AlertDialog) AppTestSupport.dialog(rotated, "enter_password");
        ((EditText) password.findViewById(R.id.dialogPassPasswordEditText)).setText("1234");
        password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The recreated activity still starts the form for a result with this request code.
        assertEquals(46465, shadowOf(rotated).getNextStartedActivityForResult().requestCode);
    }

    /**
     * Opens the form straight from a DEVICE_ID extra, bypassing the list screen, so one test can
     * reopen the same device several times.
     */
    private static DeviceConfigActivity openConfig(int deviceId) {
        Intent intent = new Intent(context(), DeviceConfigActivity.class).putExtra("DEVICE_ID", deviceId);
        return Robolectric.buildActivity(DeviceConfigActivity.class, intent).setup().get();
    }

    /**
     * Tests index into this list by position, so they rely on the stored order coming back the
     * same each time.
     */
    private static List<RefreshActionCfg> refreshActions(int deviceId) {
        return DB.instance(context()).getRefreshActionCfg(deviceId);
    }

    /**
     * Gives key=checked, for example GET_TEMERATURES=true, so a whole list compares as plain
     * strings.
     */
    private static String describe(RefreshActionCfg action) {
        return action.getActionResIdKey() + "=" + action.isChecked();
    }

    private static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * String.valueOf turns a missing error into "null", so an absent error fails the equality
     * instead of throwing. The last two checks show that the refusal neither closes the form nor
     * marks the device saved.
     */
    private static void assertSaveRefused(DeviceConfigActivity config, int deviceId, int fieldId, int messageId) {
        shadowOf(config).clickMenuItem(R.id.menu_save);
        assertEquals(context().getString(messageId), String.valueOf(((TextView) config.findViewById(fieldId)).getError()));
        assertFalse(config.isFinishing());
        assertFalse(DeviceConfig.isSaved(context(), deviceId));
    }

    /**
     * The dialog is found by tag in the form's support fragment manager. idle lets the click's
     * handlers finish before the caller asserts.
     */
    private static void clickDialogButton(DeviceConfigActivity config, String tag, int button) {
        DialogFragment dialog = (DialogFragment) config.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    private static void fill(DeviceConfigActivity config, String name, String phone, int modelPosition) {
        ((EditText) config.findViewById(R.id.deviceConfigNameEditText)).setText(name);
        ((EditText) config.findViewById(R.id.deviceConfigPhoneNumberEditText)).setText(phone);
        // A negative position leaves the model spinner as it is, so a test can leave the model
        // unset.
        if (modelPosition >= 0) {
            ((Spinner) config.findViewById(R.id.deviceConfigModelSpinner)).setSelection(modelPosition);
        }
        // idle lets text and selection listeners run before the caller saves.
        idle();
    }
}

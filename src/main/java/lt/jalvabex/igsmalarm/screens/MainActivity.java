/*
 * Entry activity with no layout of its own: it starts the Mint bug tracker session and then hands
 * off to the controllers screen. When opened from an app widget for a device in gate control mode,
 * it opens the gates through ControllerActionsPerformer and finishes without showing any screen.
 * Otherwise the controllers screen opens directly or, if a password is required at app start,
 * behind EnterPasswordDialog.
 */
package lt.jalvabex.igsmalarm.screens;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import com.splunk.mint.Mint;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.dialogs.EnterPasswordDialog;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.services.ControllerActionsPerformer;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

public class MainActivity extends GsmAlarmActivity {

    private static final String BUG_SENSE_ID = "YOUR_MINT_API_KEY";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bug tracker initiation
        Mint.initAndStartSession(getApplicationContext(), BUG_SENSE_ID);

        Intent controllersIntent = new Intent(this, ControllersActivity_.class);
        // CLEAR_TOP brings an existing controllers screen in the task to the front and closes
        // everything above it, instead of stacking another copy.
        controllersIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        int deviceIdFromWidget = getDeviceIdFromWidget(getIntent());
        // -1 means the launch did not come from a widget, so no device is preselected.
        if (deviceIdFromWidget != -1) {
            controllersIntent.putExtra(DEVICE_ID, deviceIdFromWidget);
            // if controller working in gate control mode -> only open the gates
            DeviceWorkingMode deviceWorkingMode = DeviceConfig.getWorkingMode(this, deviceIdFromWidget);
            if (deviceWorkingMode == DeviceWorkingMode.GATE_CONTROL) {
                new ControllerActionsPerformer().actionOpenGates(this, deviceIdFromWidget);
                // Finishing and returning here means neither the password check nor the
                // controllers screen runs after the gates are opened.
                finish();
                return;
            }
        }

        // check if 'password required' before app starts is set
        if (SettingsActivity.isActionLocked(this, R.string.KEY_REQ_PASS_THEN_APP_START)) {
            EnterPasswordDialog.confirmPassword(this, true, controllersIntent);
        } else {
            startActivity(controllersIntent);
        }
    }

    /**
     * Returns the DEVICE_ID extra only when a valid app widget id is present. Otherwise it returns
     * -1. A widget intent without DEVICE_ID yields 0.
     */
    public static int getDeviceIdFromWidget(Intent mainActivityIntent) {
        int deviceId = -1;

        Bundle extras = mainActivityIntent.getExtras();
        if (extras != null) {
            int widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                deviceId = extras.getInt(DEVICE_ID);
            }
        }

        return deviceId;
    }
}

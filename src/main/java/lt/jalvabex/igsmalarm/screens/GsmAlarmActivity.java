/*
 * Base activity for the app's screens. It applies the locale stored in app settings when created
 * and again after each handled configuration change. While resumed, it listens for two local
 * broadcasts: one opens a partition choice dialog for a device and the other opens the SMS
 * processing dialog. Subclasses use its helpers to open settings, device configuration and help;
 * settings and configuration first go through an EnterPasswordDialog when the matching settings
 * key is locked. It also wraps LocalBroadcastManager registration, hands out the DB instance and
 * reports whether a hardware menu key exists.
 */
package lt.jalvabex.igsmalarm.screens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewConfiguration;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.dialogs.ChoicePartitionDialog;
import lt.jalvabex.igsmalarm.dialogs.EnterPasswordDialog;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.utils.L;

public class GsmAlarmActivity extends SherlockFragmentActivity {

    /**
     * Intent extra key for a device id, read by the partition receiver and written by
     * startDeviceConfigurationActivity.
     */
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String CONTROLLER_ID = "CONTROLLER_ID";

    private static final String TAG = GsmAlarmActivity.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, and so before any subclass inflates its layout, so resources
        // resolve with the locale from app settings.
        SettingsActivity.changeLocale(getBaseContext(), SettingsActivity.getLocaleFromAppSettings(getBaseContext()));
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            L.d(TAG, "Device orientation changed to: Landscape");
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            L.d(TAG, "Device orientation changed to: Portrait");
        }

        // Reapplied after every configuration change this activity handles, such as a rotation, so
        // the locale chosen in app settings stays in force.
        SettingsActivity.changeLocale(getBaseContext(), SettingsActivity.getLocaleFromAppSettings(getBaseContext()));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receivers exist only between onResume and onPause, so these dialogs open only while
        // the screen is in the foreground. Subclasses that override these methods must call super
        // to keep them.
        LocalBroadcastManager.getInstance(this).registerReceiver(partitionsSmsReceived,
                new IntentFilter("lt.jalvabex.igsmalarm.ACTION_PARTITIONS_SMS_RECEIVED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(showSmsProcessingDialogReceiver,
                new IntentFilter("lt.jalvabex.igsmalarm.ACTION_SHOW_SMS_PROCESSING_DIALOG"));
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(partitionsSmsReceived);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showSmsProcessingDialogReceiver);
        super.onPause();
    }

    private final BroadcastReceiver partitionsSmsReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device id comes from the DEVICE_ID extra and is -1 when the broadcast carries
            // none.
            new ChoicePartitionDialog().showChoosePartitionDialog(GsmAlarmActivity.this,
                    intent.getIntExtra(DEVICE_ID, -1));
        }
    };

    private final BroadcastReceiver showSmsProcessingDialogReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showSmsProcessingDialog();
        }
    };

    void startSettingsActivity(Context context) {
        L.d(TAG, "startSettingsActivity()");
        // When the config-entry lock is on, the password dialog receives the intent and launches
        // it; otherwise settings open at once. The context argument is used only to build the
        // intent.
        if (SettingsActivity.isActionLocked(this, R.string.KEY_REQ_PASS_THEN_ENTER_TO_CONFIG)) {
            EnterPasswordDialog.confirmPassword(this,
                    new Intent(context, SettingsActivity.class));
        } else {
            startActivity(new Intent(context, SettingsActivity.class));
        }
    }

    void startDeviceConfigurationActivity(Integer deviceId, Integer requestCode) {
        L.d(TAG, "startSettingsActivity()");
        Intent deviceConfigIntent = new Intent(this, DeviceConfigActivity.class);

        // A null deviceId leaves the extra out, and a null requestCode means no result is
        // expected. Locked with a code goes through confirmPasswordWithResult; locked without a
        // code goes through EnterPasswordDialog.confirmPassword. Unlocked with a code uses
        // startActivityForResult; unlocked without one uses startActivity.
        if (deviceId != null) {
            deviceConfigIntent.putExtra(DEVICE_ID, deviceId);
        }

        if (SettingsActivity.isActionLocked(this, R.string.KEY_REQ_PASS_THEN_ENTER_TO_CONFIG)) {
            if (requestCode == null) EnterPasswordDialog.confirmPassword(this, deviceConfigIntent);
            else confirmPasswordWithResult(deviceConfigIntent, requestCode);
        } else {
            if (requestCode == null) startActivity(deviceConfigIntent);
            else startActivityForResult(deviceConfigIntent, requestCode);
        }
    }

    void confirmPasswordWithResult(Intent activityIntent, Integer activityResultId) {
        L.d(TAG, "confirmPassword()");
        // The dialog holds the target intent and the request code to use once the password is
        // confirmed, and it is shown under the tag enter_password.
        EnterPasswordDialog newFragment = new EnterPasswordDialog(activityIntent);
        newFragment.setActivityResultId(activityResultId);
        newFragment.show(getSupportFragmentManager(), "enter_password");
    }

    void startHelpActivity() {
        Intent helpIntent = new Intent(this, HelpActivity.class);
        startActivity(helpIntent);
    }

    public void showSmsProcessingDialog() {
        SmsProcessingDialog smsProcessingDialog = new SmsProcessingDialog();
        smsProcessingDialog.show(getSupportFragmentManager(), "fragment_sms_processing_dialog");
    }

    /**
     * Registers on the given activity's LocalBroadcastManager with a filter for a single action;
     * pair each call with lbmUnregister for the same receiver.
     */
    protected void lbmRegister(Activity activity, BroadcastReceiver receiver, String ACTION_KEY) {
        LocalBroadcastManager lbmInstance = LocalBroadcastManager.getInstance(activity);
        lbmInstance.registerReceiver(receiver, new IntentFilter(ACTION_KEY));
    }

    protected void lbmUnregister(Activity activity, BroadcastReceiver receiver) {
        LocalBroadcastManager lbmInstance = LocalBroadcastManager.getInstance(activity);
        lbmInstance.unregisterReceiver(receiver);
    }

    protected DB getDb() {
        return DB.instance(getBaseContext());
    }

    /**
     * Decides by API level. On 10 or lower it returns true, on 14 or higher it asks
     * ViewConfiguration, and on 11 to 13 it returns false. For example, a device on API 12 gets
     * false without any check.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    protected boolean isHardwareMenuKeyPresent()  {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return ViewConfiguration.get(this).hasPermanentMenuKey();
        }
        return false;
    }
}

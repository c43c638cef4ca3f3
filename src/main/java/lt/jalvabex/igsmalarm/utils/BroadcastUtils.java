/*
 * Sends the app's internal notifications and holds the action and extra names shared with
 * receivers. Most methods post a fresh intent through LocalBroadcastManager, which reaches only
 * receivers registered with that manager in this process. The widget methods instead send an
 * explicit system broadcast to WidgetProvider, with action "ACTION_UPDATE_WIDGETS_DATA" and an int
 * under "DEVICE_ID". registerReceiver and unregisterReceiver wrap the Context calls so that a null
 * receiver or an IllegalArgumentException never reaches the caller.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.List;

import lt.jalvabex.igsmalarm.providers.WidgetProvider;

public final class BroadcastUtils {
	private static final String TAG = BroadcastUtils.class.getSimpleName();

	public static final String ACTION_SMS_STATUS_SENT = "lt.jalvabex.igsmalarm.SMS_SENT";
	public static final String ACTION_SMS_STATUS_DELIVERED = "lt.jalvabex.igsmalarm.SMS_DELIVERED";

	public static final String ACTION_PARTITIONS_SMS_RECEIVED = "lt.jalvabex.igsmalarm.ACTION_PARTITIONS_SMS_RECEIVED";
	public static final String ACTION_SHOW_SMS_PROCESSING_DIALOG = "lt.jalvabex.igsmalarm.ACTION_SHOW_SMS_PROCESSING_DIALOG";

	public static final String ACTION_SMS_RECEIVED = "lt.jalvabex.igsmalarm.SMS_RECEIVED";
	/**
	 * Kept private, so receivers reading the phone number must use the literal "phoneNumber".
	 */
	private static final String EXTRA_PHONE_NUMBER = "phoneNumber";

	/** The message that will be shown to user. Intent Extra. */
	public static final String EXTRA_MESSAGE = "message";

	public static final String ACTION_CSV_IMPORT_FINISHED = "lt.jalvabex.igsmalarm.ACTION_CSV_IMPORT_FINISHED";
	public static final String ACTION_CSV_FILE_READY_TO_SHARE = "lt.jalvabex.igsmalarm.ACTION_CSV_FILE_READY_TO_SHARE";

	public static final String ACTION_ACTIVITIES_UPDATED = "lt.jalvabex.igsmalarm.ACTIVITIES_UPDATED";

	public static final String MESSAGE_NOTIFICATION = "lt.jalvabex.igsmalarm.MESSAGE_NOTIFICATION";

	/** The Type of the message that will be shown to user. Intent Extra. */
	public static final String MESSAGE_SEVERITY_ID = "MESSAGE_SEVERITY_ID";
	/**
	 * Extra key for an int string resource ID, set only by the showNotification overload taking
	 * messageResID. The String overload sends EXTRA_MESSAGE instead, so a receiver must check
	 * which of the two is present.
	 */
	public static final String MESSAGE_RES_ID = "MESSAGE_RES_ID";

	public static final String ACTION_CONTROLLER_STATUS_CHANGED = "lt.jalvabex.igsmalarm.ACTION_CONTROLLER_STATUS_CHANGED";

	private BroadcastUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	/**
	 * Sends a local broadcast with the given action, carrying "phoneNumber" and "message" String extras.
	 * 
	 * @param context
	 * @param action
	 *            action of the intent, e.g. {@link #ACTION_SMS_RECEIVED}.
	 * @param phoneNumber
	 */

	public static void sendMessage(Context context, String action, String phoneNumber, String message) {
		L.d(TAG, "Send notification with key: " + action);
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_PHONE_NUMBER, phoneNumber);
		intent.putExtra(BroadcastUtils.EXTRA_MESSAGE, message);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void showNotification(Context context, String action, int severityID, int messageResID) {
		L.d(TAG, "Send notification with key: " + action);
		Intent intent = new Intent(action);
		intent.putExtra(BroadcastUtils.MESSAGE_SEVERITY_ID, severityID);
		intent.putExtra(BroadcastUtils.MESSAGE_RES_ID, messageResID);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Sends a local broadcast with the given action, carrying "MESSAGE_SEVERITY_ID" and "message" String extras.
	 * 
	 * @param context
	 * @param action
	 *            action of the intent, e.g. {@link #MESSAGE_NOTIFICATION}.
	 */

	public static void showNotification(Context context, String action, int severityID, String message) {
		L.d(TAG, "Send notification with key: " + action);
		Intent intent = new Intent(action);
		intent.putExtra(BroadcastUtils.MESSAGE_SEVERITY_ID, severityID);
		intent.putExtra(BroadcastUtils.EXTRA_MESSAGE, message);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void notifyActivitiesUpdated(Context context) {
		L.d(TAG, "notifyActivitiesUpdated");
		Intent intent = new Intent(ACTION_ACTIVITIES_UPDATED);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void notifyPartitionsSmsReceived(Context context, int deviceID) {
		L.d(TAG, "notifyActivitiesUpdated");
		Intent intent = new Intent(ACTION_PARTITIONS_SMS_RECEIVED);
		// Receivers read the device under the literal key "DEVICE_ID" as an int.
		intent.putExtra("DEVICE_ID", deviceID);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	public static void notifyShowSmsProcessingDialog(Context context) {
		L.d(TAG, "notifyActivitiesUpdated");
		Intent intent = new Intent(ACTION_SHOW_SMS_PROCESSING_DIALOG);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * Registers with the Context itself, not LocalBroadcastManager, so this receiver does not get
	 * the local broadcasts sent by this class's other methods. A null receiver is ignored, and an
	 * IllegalArgumentException is logged and swallowed.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter intentFilter) {
		if (receiver != null) {
			try {
				L.d(TAG, "Register receiver: " + receiver.getClass().getCanonicalName());
				context.registerReceiver(receiver, intentFilter);
			} catch (IllegalArgumentException e) {
				L.d(TAG, "Receiver '" + receiver.getClass().getSimpleName() + "' is already registered");
			}
		}
	}

	/**
	 * A null receiver is ignored. Unregistering one that is not registered makes the Context throw
	 * IllegalArgumentException, which is logged and swallowed, so repeated teardown calls do not
	 * crash.
	 */
	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		if (receiver != null) {
			try {
				L.d(TAG, "Unregister receiver: " + receiver.getClass().getCanonicalName());
				context.unregisterReceiver(receiver);
			} catch (IllegalArgumentException e) {
				L.d(TAG, "Receiver '" + receiver.getClass().getSimpleName() + "' is already unregistered");
			}
		}
	}

	public static void notifyWidgetsAboutDeviceChanges(Context context, int deviceId) {
		// The explicit component sends this broadcast through the system to WidgetProvider only,
		// not through the local manager.
		Intent notifyWidgetsIntent = new Intent(context, WidgetProvider.class);
		notifyWidgetsIntent.setAction("ACTION_UPDATE_WIDGETS_DATA");
		notifyWidgetsIntent.putExtra("DEVICE_ID", deviceId);
		context.sendBroadcast(notifyWidgetsIntent);
	}

	public static void notifyWidgetsAll(Context context, List<Integer> deviceIds) {
		// Sends one intent per ID in list order. An empty list sends nothing, and a null list or a
		// null element throws NullPointerException.
		for (int deviceId : deviceIds) {
			Intent notifyWidgetsIntent = new Intent(context, WidgetProvider.class);
			notifyWidgetsIntent.setAction("ACTION_UPDATE_WIDGETS_DATA");
			notifyWidgetsIntent.putExtra("DEVICE_ID", deviceId);
			context.sendBroadcast(notifyWidgetsIntent);
		}
	}

	public static void notifyCsvFileReadyToShare(Context context, String pathWithFileName) {
		Intent notifyCsvFileReadyIntent = new Intent(ACTION_CSV_FILE_READY_TO_SHARE);
		// The file path travels under the literal key "KEY_PATH_WITH_FILE_NAME".
		notifyCsvFileReadyIntent.putExtra("KEY_PATH_WITH_FILE_NAME", pathWithFileName);
		LocalBroadcastManager.getInstance(context).sendBroadcast(notifyCsvFileReadyIntent);
	}

	public static void notifyCsvFileImportFinished(Context context, boolean successStatus) {
		Intent notifyCsvFileImportFinished = new Intent(ACTION_CSV_IMPORT_FINISHED);
		// The outcome travels as a boolean under the literal key "KEY_IMPORT_SUCCESS".
		notifyCsvFileImportFinished.putExtra("KEY_IMPORT_SUCCESS", successStatus);
		LocalBroadcastManager.getInstance(context).sendBroadcast(notifyCsvFileImportFinished);
	}

	public static void notifyControllerStatusChanged(Context context) {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(new Intent(ACTION_CONTROLLER_STATUS_CHANGED));
	}
}

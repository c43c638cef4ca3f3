/*
 * Builds request SMS messages and sends them to an alarm device. Message templates are looked up
 * in the database by the device's model plus a command type and action. sendSms(Context, int,
 * SmsCommand) then puts the device password in place of the %s placeholder, sends the text to the
 * device's phone number through SmsManager and records it as a sent activity. The refresh request
 * gathers templates from the device's checked refresh actions and sends them either one by one or
 * merged into one message, as a device setting decides. A missing template or template text is
 * reported with an error dialog, and nothing is sent for it.
 */
package lt.jalvabex.igsmalarm.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.dialogs.MessageDialog;
import lt.jalvabex.igsmalarm.domain.Activities;
import lt.jalvabex.igsmalarm.domain.RefreshActionCfg;
import lt.jalvabex.igsmalarm.domain.SmsCommand;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.enums.ActivityType;
import lt.jalvabex.igsmalarm.domain.enums.CAction;
import lt.jalvabex.igsmalarm.domain.enums.CType;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.MessageSeverity;
import lt.jalvabex.igsmalarm.domain.enums.SmsImportance;
import lt.jalvabex.igsmalarm.services.ControllerActionsPerformer;

/**
 * Some often used helper functions to request some data's from alarm.
 * 
 */
public final class SmsRequestUtils {

	/** String to use for logging. */
	private static final String TAG = SmsRequestUtils.class.getSimpleName();
	
	/**
	 * Created when the class is initialized and bound to that thread's Looper, so delayed
	 * controller requests run on that thread.
	 */
	private static Handler requestControllersStatusesHandler = new Handler(Looper.myLooper());
	
	private SmsRequestUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}
	
	/**
	 * Request get status. Appropriate for alarm.
	 * 
	 * @param context
	 * @param deviceId
	 * @param cAction @see {@link CAction}
	 */
	@Deprecated
	public static void requestStatus(Context context, int deviceId, CAction cAction) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		L.d(TAG, "SMS Request to get status");
		
		List<SmsCommand> smsCommands = new ArrayList<SmsCommand>();
		SmsCommand smsCommand = DB.instance(context).getSmsAction(model, CType.STATUS, null, cAction);

		// For this model the stored status text is split on spaces, and its second and third words
		// each go out in their own SMS; for example "%s A B" yields "%s A" and "%s B". The text
		// therefore needs at least three words.
		if (model == DeviceModel.GSMALARM_220 && smsCommand != null) {
			String[] splittedCommands = TextUtils.split(smsCommand.getSmsText(), " ");
			SmsCommand smsCommandFirst = new SmsCommand(smsCommand);
			smsCommandFirst.setSmsText("%s " + splittedCommands[1]);
			SmsCommand smsCommandSecond = new SmsCommand(smsCommand);
			smsCommandSecond.setSmsText("%s " + splittedCommands[2]);
			smsCommands.add(smsCommandFirst);
			smsCommands.add(smsCommandSecond);
		} else {
			smsCommands.add(smsCommand);
		}
		
		for (SmsCommand smsAction : smsCommands) {
			sendSms(context, deviceId, smsAction);
		}
	}
	
	/**
	 * Request status for refresh button (SMS chain)
	 * 
	 * @param context
	 * @param deviceId
	 */
	public static void requestStatus(Context context, int deviceId) {
		List<RefreshActionCfg> refreshActionCfgList = DB.instance(context).getRefreshActionCfg(deviceId);
		List<SmsCommand> smsList = collectRefreshActionSmsList(context, deviceId, refreshActionCfgList);

		// When set, the templates are merged. Starting from "%s ", each text is appended with its
		// %s removed, so "%s STATUS" and "%s TEMP" become "%s  STATUS TEMP" and the password is
		// filled in once. The merged message is sent even when no template was collected.
		boolean isSendPerOneSms = DeviceConfig.isSendRefreshActionsPerOneSms(context, deviceId);
		if (isSendPerOneSms) {
			SmsCommand smsCommandAllInOne = new SmsCommand();
			smsCommandAllInOne.setSmsText("%s ");
			for (SmsCommand smsCommand : smsList) {
				// A command missing from the database is reported as sendSms reports it.
				if (smsCommand == null) {
					sendSms(context, deviceId, smsCommand);
				} else {
					smsCommandAllInOne.setSmsText(smsCommandAllInOne.getSmsText() + smsCommand.getSmsText().replace("%s", ""));
				}
			}
			sendSms(context, deviceId, smsCommandAllInOne);
		} else {
			for (SmsCommand smsCommand : smsList) {
				sendSms(context, deviceId, smsCommand);
			}
		}
	}

	/**
	 * Request security status SMS.
	 * 
	 * @param context
	 * @param deviceId
	 */
	public static void requestSecurityStatus(Context context, int deviceId) {
		// Sends the security request on its own, using the same template as the security entry of
		// the refresh chain.
		SmsCommand smsAction = getSecuritySmsCommand(context, deviceId);
		sendSms(context, deviceId, smsAction);
	}

	/**
	 * Request activated zones request SMS.
	 * 
	 * @param context
	 * @param deviceId
	 */	
	public static void requestOnlyActivatedZones(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		// The lookup passes no command type, only the action.
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, null, null, CAction.ONLY_ACTIVATED_ZONES);
		L.d(TAG, "SMS get only activated zones");
		sendSms(context, deviceId, smsAction);
	}
	
	/**
	 * Request temperatures request SMS.
	 * 
	 * @param context
	 * @param deviceId
	 */
	public static void requestTemperatures(Context context, int deviceId) {
		SmsCommand smsAction = getTemperaturesSmsCommand(context, deviceId);
		L.d(TAG, "SMS get Temperatures");
		sendSms(context, deviceId, smsAction);
	}
	
	/**
	 * Request device configuration request SMS.
	 * 
	 * @param context
	 * @param deviceId
	 */
	public static void requestDeviceConfig(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, null, null, CAction.GET_DEVICE_CONFIG);
		L.d(TAG, "SMS get device configuration");
		sendSms(context, deviceId, smsAction);
	}
	
	/**
	 * Request device configuration request SMS second part.
	 * 
	 * @param context
	 * @param deviceId
	 */
	public static void requestDeviceConfigSecondPart(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, null, null, CAction.GET_DEVICE_CONFIG_SECOND_PART);		
		L.d(TAG, "SMS get device configuration second part");
		sendSms(context, deviceId, smsAction);
	}

	/**
	 * Request devices partitions request SMS.
	 * 
	 * @param context
	 * @param deviceId
	 */
	public static void requestDevicePartitions(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, null, null, CAction.GET_PARTIOTIONS);
		L.d(TAG, "SMS get device partitions");
		// A wait notice is shown and the processing dialog is requested by broadcast before the
		// SMS goes out.
		Toast.makeText(context, context.getString(R.string.toast_wait_while_get_device_partitions), Toast.LENGTH_LONG).show();
		BroadcastUtils.notifyShowSmsProcessingDialog(context);
		sendSms(context, deviceId, smsAction);
	}

	/**
	 * Request controllers statuses request SMS.
	 * 
	 * @param context
	 * @param deviceId
	 */
	public static void requestControllersStatuses(Context context, int deviceId) {
		// Uses the same template lookup as the controllers entry of the refresh chain.
		SmsCommand smsAction = getControllersSmsCommand(context, deviceId);
		sendSms(context, deviceId, smsAction);
	}
	
	public static void requestControllersStatusesWithDelay(final Context context, final int deviceId, int afterSeconds) {
		L.d(TAG, "Status request will be sent after: " + afterSeconds + " seconds.");
		// The delay is converted to milliseconds as a long, so 5 seconds gives 5000 ms; the
		// runnable holds the given context until it runs.
		requestControllersStatusesHandler.postDelayed(new Runnable() {

			public void run() {
				requestControllersStatuses(context, deviceId);
			}
		}, afterSeconds*1000L);
	}
	
	/**
     * Send sms message.
     * 
     * @param context
     * @param deviceId
     * @param smsCommand
     */
	public static void sendSms(Context context, int deviceId, SmsCommand smsCommand) {
		// A null command means no template was found. Besides the dialog,
		// ControllerActionsPerformer.interruptSecurityStatusRequest is set to true.
		if (smsCommand == null) {
			L.e(TAG, "Can not get SMS text from DB by deviceId: " + deviceId);
			new MessageDialog().showMessageDialog(context, MessageSeverity.ERROR, R.string.sms_send_error_title, R.string.sms_send_error_message_get_sms_text);
			ControllerActionsPerformer.interruptSecurityStatusRequest = true;
		} else if (smsCommand.getSmsText() == null) {
			final String errorMessage = String.format(context.getString(R.string.sms_send_error_message_controller_type), DeviceConfig.getModel(context, deviceId).toString());
			L.e(TAG, errorMessage);
			new MessageDialog().showMessageDialog(context, MessageSeverity.ERROR, context.getString(R.string.sms_send_error_title), errorMessage);
		} else {
			// The template's %s is replaced by the device password, and this same formatted text
			// is stored in the activity log after sending.
			final String smsText = String.format(smsCommand.getSmsText(), DeviceConfig.getPassword(context, deviceId));
			sendSmsByDeviceId(context, deviceId, smsText);
			
			saveActivity(context, deviceId, ActivityType.SENT, smsText, SmsImportance.REQUEST);
		}
	}
	
	public static void saveActivity(Context context, int deviceId, ActivityType activityType, String msgBody, SmsImportance smsImportance) {
		// Logs the activity without forward details.
		saveActivity(context, deviceId, activityType, msgBody, smsImportance, null);
	}
	
	public static void saveActivity(Context context, int deviceId, ActivityType activityType, String msgBody, SmsImportance smsImportance, SmsForwardCfg smsForwardCfg) {
		String forwardInfo = null;
		// Forward details are added only for forwarded messages, formatted from the forward
		// target's name and phone.
		if (smsForwardCfg != null) {
			forwardInfo = String.format(context.getString(R.string.message_forwarded_to), smsForwardCfg.getName(), smsForwardCfg.getPhone());
		}

		// After the row is stored, a broadcast tells listeners that the activity list changed.
		DB.instance(context).getActivitiesReDao().create(new Activities(deviceId, activityType, msgBody, smsImportance, forwardInfo));
		BroadcastUtils.notifyActivitiesUpdated(context);
	}
	
	/**
	 * Send sms message.
	 * 
	 * @param context
	 * @param deviceId
	 * @param message
	 */
	private static void sendSmsByDeviceId(Context context, int deviceId, String message) {
		String phoneNumber = DeviceConfig.getPhoneNumber(context, deviceId);
		sendSms(context, phoneNumber, message);
	}
	
	/**
	 * Send sms message.
	 * 
	 * @param context -
	 * @param phoneNumber - where shold be sent message
	 * @param message - message body
	 */
	public static void sendSms(Context context, String phoneNumber, String message) {
		// Message text may contain the device password, so it is not logged
		L.i(TAG, "Sent message to: " + phoneNumber);
		//---sends an SMS message to another device---
		PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent("lt.jalvabex.igsmalarm.SMS_SENT"), 0);
		// Both PendingIntents use request code 0 and no flags, so repeated sends reuse the same
		// PendingIntent for each action. The SMS_SENT and SMS_DELIVERED broadcasts carry the send
		// and delivery results.
		PendingIntent deliveredPI = PendingIntent.getBroadcast(context, 0, new Intent("lt.jalvabex.igsmalarm.SMS_DELIVERED"), 0);
		SmsManager sms = SmsManager.getDefault();
		// A null service-center address makes SmsManager use the default one.
		sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);
	}

	private static List<SmsCommand> collectRefreshActionSmsList(Context context, int deviceId, List<RefreshActionCfg> refreshActionCfgList) {
		List<SmsCommand> smsList = new ArrayList<SmsCommand>();
		for (RefreshActionCfg actionCfg : refreshActionCfgList) {
			// Unchecked actions are skipped. A checked action with no template in the database
			// adds null, which sendSms later reports as an error.
			if (actionCfg.isChecked()) {
				switch (actionCfg.getActionResIdKey()) {
				case GET_SECURITY_STATUS:
					smsList.add(getSecuritySmsCommand(context, deviceId));
					break;
				case GET_CONTROLERS_STATUS:
					smsList.add(getControllersSmsCommand(context, deviceId));
					break;
				case GET_TEMERATURES:
					smsList.add(getTemperaturesSmsCommand(context, deviceId));
					break;
				case GET_DEVICE_CONDITION:
					smsList.add(getDeviceConditionSmsCommand(context, deviceId));
					break;
				case GET_TRIGGERED_ZONES:
					smsList.add(getTriggeredZonesSmsCommand(context, deviceId));
					break;
				default:
					// Any other action key adds no command and shows a hint toast, once for each
					// such key.
					Toast.makeText(context, context.getString(R.string.press_and_hold_refresh_button), Toast.LENGTH_SHORT).show(); //show in short
				}
			}
		}
		return smsList;
	}

	private static SmsCommand getSecuritySmsCommand(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		CType securityType = CType.SECURITY;
		// This model keeps its security status template under SECURITY_LOCAL instead of SECURITY.
		if (model == DeviceModel.GSMALARM_340) {
			securityType = CType.SECURITY_LOCAL;
		}
		
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, securityType, null, CAction.STATUS);
		L.d(TAG, "SMS Request to get Security status");
		return smsAction;
	}
	
	private static SmsCommand getControllersSmsCommand(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, CType.CONTROL, null, CAction.STATUS);
		L.d(TAG, "SMS get device configuration");
		return smsAction;
	}
	
	private static SmsCommand getTemperaturesSmsCommand(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, null, null, CAction.TEMPERATURE);
		L.d(TAG, "SMS get temperatues");
		return smsAction;
	}
	
	private static SmsCommand getDeviceConditionSmsCommand(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, null, null, CAction.DEVICE_CONDITION);
		L.d(TAG, "SMS get device condition");
		return smsAction;
	}

	private static SmsCommand getTriggeredZonesSmsCommand(Context context, int deviceId) {
		DeviceModel model = DeviceConfig.getModel(context, deviceId);
		// Unlike requestOnlyActivatedZones, which passes no type, this lookup uses the SECURITY
		// type.
		SmsCommand smsAction = DB.instance(context).getSmsAction(model, CType.SECURITY, null, CAction.ONLY_ACTIVATED_ZONES);
		L.d(TAG, "SMS get device activated zones");
		return smsAction;
	}
}

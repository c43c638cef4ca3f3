package lt.jalvabex.igsmalarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.AcceptSmsFromCfg;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.domain.SelectedSmsForwards;
import lt.jalvabex.igsmalarm.domain.SmsForwardCfg;
import lt.jalvabex.igsmalarm.domain.enums.ActivityType;
import lt.jalvabex.igsmalarm.domain.enums.SmsForwardOption;
import lt.jalvabex.igsmalarm.domain.enums.SmsImportance;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DevicesManager;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.SmsRequestUtils;
import lt.jalvabex.igsmalarm.utils.SmsResponseParser;

/**
 * Receiver of incoming SMS. A message from a device's number, or from a number that a device
 * accepts SMS from, is logged, parsed into the device's data and forwarded as configured.
 */
public class IncomingSmsReceiver extends BroadcastReceiver {

    private static final String TAG = IncomingSmsReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) {
            return;
        }
        String phoneNumber = messages[0].getOriginatingAddress();
        StringBuilder smsText = new StringBuilder();
        for (SmsMessage message : messages) {
            smsText.append(message.getMessageBody());
        }

        Set<Integer> devicesIds = getDevicesIds(context, phoneNumber);
        L.d(TAG, "SMS received for devices: " + devicesIds);
        for (int deviceId : devicesIds) {
            processSms(context, deviceId, smsText.toString());
        }
        if (!devicesIds.isEmpty()) {
            BroadcastUtils.sendMessage(context, BroadcastUtils.ACTION_SMS_RECEIVED, phoneNumber, smsText.toString());
        }
    }

    private static Set<Integer> getDevicesIds(Context context, String phoneNumber) {
        Set<Integer> devicesIds = new LinkedHashSet<>();
        List<GsmAlarmDevice> devices = DB.instance(context).getDevicesByPhoneNumber(phoneNumber);
        if (devices != null) {
            for (GsmAlarmDevice device : devices) {
                devicesIds.add(device.getId());
            }
        }
        for (int deviceId : DevicesManager.getDevicesIds(context)) {
            if (DeviceConfig.isAcceptSmsFrom(context, deviceId)) {
                for (AcceptSmsFromCfg acceptSmsFromCfg : DB.instance(context).getAcceptSmsFromCfg(deviceId)) {
                    if (phoneNumber.equals(acceptSmsFromCfg.getPhone())) {
                        devicesIds.add(deviceId);
                    }
                }
            }
        }
        return devicesIds;
    }

    private static void processSms(Context context, int deviceId, String smsText) {
        // Importance and type are taken before the SMS updates the device's state.
        SmsImportance smsImportance = SmsResponseParser.getSmsImportance(context, smsText, deviceId);
        SmsForwardOption smsType = SmsResponseParser.getSmsType(context, smsText, deviceId);
        SmsRequestUtils.saveActivity(context, deviceId, ActivityType.RECEIVED, smsText, smsImportance);
        SmsResponseParser.updateData(context, deviceId, smsText);

        if (DeviceConfig.isSmsForward(context, deviceId)) {
            for (SmsForwardCfg smsForwardCfg : DB.instance(context).getSmsForwardCfg(deviceId)) {
                for (SelectedSmsForwards selected : smsForwardCfg.getSelectedSmsForwardOptions()) {
                    if (selected.getSmsForwardOption() == SmsForwardOption.ALL || selected.getSmsForwardOption() == smsType) {
                        SmsRequestUtils.sendSms(context, smsForwardCfg.getPhone(), smsText);
                        SmsRequestUtils.saveActivity(context, deviceId, ActivityType.FORWARDED, smsText, smsImportance, smsForwardCfg);
                        break;
                    }
                }
            }
        }
    }
}

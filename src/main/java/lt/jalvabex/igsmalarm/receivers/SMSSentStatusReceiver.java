/*
 * Reports the result of handing an SMS to the radio. Each listed result code broadcasts its own
 * status text under the SMS_SENT action. Any result other than RESULT_OK stops the processing
 * dialog and RNCTask and shows the send-error dialog. This includes unlisted codes, which
 * broadcast no status text.
 */
package lt.jalvabex.igsmalarm.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.dialogs.MessageDialog;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.domain.enums.MessageSeverity;
import lt.jalvabex.igsmalarm.tasks.RNCTask;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.L;

public class SMSSentStatusReceiver extends BroadcastReceiver {

    private static final String TAG = SMSSentStatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Starts as false, so any code not matched as RESULT_OK, including unlisted ones, reaches
        // the error handling below.
        boolean isSentOk = false;
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                // All outcomes use this one action and differ only in the status text.
                BroadcastUtils.sendMessage(context, "lt.jalvabex.igsmalarm.SMS_SENT", null, context.getString(R.string.sms_sent_status_sms_sent));
                L.d(TAG, "SMS sent");
                isSentOk = true;
                break;
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                BroadcastUtils.sendMessage(context, "lt.jalvabex.igsmalarm.SMS_SENT", null, context.getString(R.string.sms_sent_status_generic_failure));
                L.d(TAG, "Generic failure");
                break;
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                BroadcastUtils.sendMessage(context, "lt.jalvabex.igsmalarm.SMS_SENT", null, context.getString(R.string.sms_sent_status_no_service));
                L.d(TAG, "No services");
                break;
            case SmsManager.RESULT_ERROR_NULL_PDU:
                BroadcastUtils.sendMessage(context, "lt.jalvabex.igsmalarm.SMS_SENT", null, context.getString(R.string.sms_sent_status_null_pdu));
                L.d(TAG, "Null PDU");
                break;
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                BroadcastUtils.sendMessage(context, "lt.jalvabex.igsmalarm.SMS_SENT", null, context.getString(R.string.sms_sent_status_radio_off));
                L.d(TAG, "Radio off");
                break;
        }

        // Runs for every failure code: the waiting dialog closes and RNCTask stops before the
        // error dialog appears.
        if (!isSentOk) {
            SmsProcessingDialog.stopAndClose();
            RNCTask.stop();

            MessageDialog messageDialog = new MessageDialog();
            messageDialog.showMessageDialog(context, MessageSeverity.ERROR, R.string.sms_send_error_title, R.string.sms_send_error_message);
        }
    }
}

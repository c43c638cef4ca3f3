/*
 * Handles the delivery report of a sent SMS by its result code. RESULT_OK broadcasts the
 * "delivered" text. RESULT_CANCELED broadcasts the "not delivered" text, closes the SMS processing
 * dialog and shows an error dialog. Any other code is ignored.
 */
package lt.jalvabex.igsmalarm.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.dialogs.MessageDialog;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.domain.enums.MessageSeverity;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.L;

public class SMSDeliverStatusReceiver extends BroadcastReceiver {

    private static final String TAG = SMSDeliverStatusReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Reads the result code this broadcast was delivered with, not anything inside the intent.
        switch (getResultCode()) {
            case Activity.RESULT_OK:
                // Both outcomes go out under the same action, with the status text as the message,
                // so one listener receives either result.
                BroadcastUtils.sendMessage(context, "lt.jalvabex.igsmalarm.SMS_DELIVERED", null, context.getString(R.string.sms_sent_status_sms_delivered));
                L.d(TAG, "SMS delivered");
                break;
            case Activity.RESULT_CANCELED:
                BroadcastUtils.sendMessage(context, "lt.jalvabex.igsmalarm.SMS_DELIVERED", null, context.getString(R.string.sms_sent_status_sms_not_delivered));

                // The waiting dialog is closed before the error dialog is shown in its place.
                SmsProcessingDialog.stopAndClose();

                MessageDialog messageDialog = new MessageDialog();
                messageDialog.showMessageDialog(context, MessageSeverity.ERROR, R.string.sms_send_error_title, R.string.sms_send_error_message);

                L.d(TAG, "SMS not delivered");
                break;
        }
    }
}

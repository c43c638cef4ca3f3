/*
 * Lists the SMS categories offered in the forwarding dialog, from ALL down to TEMPERATURES. Each
 * constant keeps a string resource id, and getLabel resolves it through the given Context, so the
 * text follows the current locale.
 */
package lt.jalvabex.igsmalarm.domain.enums;

import android.content.Context;

import lt.jalvabex.igsmalarm.R;

public enum SmsForwardOption {

    ALL(R.string.sms_forward_dialog_list_all),
    ALARM(R.string.sms_forward_dialog_list_alarm),
    SECURITY_STATUS(R.string.sms_forward_dialog_list_security),
    CONTROLLERS_STATUS(R.string.sms_forward_dialog_list_controllers),
    TEMPERATURES(R.string.sms_forward_dialog_list_temperatures);

    /**
     * Resource id of the dialog list text for this option, read only by getLabel.
     */
    private final int keyResId;

    SmsForwardOption(int smsForwardCfgDialogListItemResId) {
        keyResId = smsForwardCfgDialogListItemResId;
    }

    public String getLabel(Context context){
        return context.getResources().getString(keyResId);
    }
}

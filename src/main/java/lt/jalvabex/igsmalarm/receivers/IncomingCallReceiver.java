/*
 * Listens for phone-state and outgoing-call broadcasts and passes the call direction and outgoing
 * number to one shared PhoneStateChangeListener. On the first broadcast the receiver registers
 * that listener with TelephonyManager for call-state changes. After that the listener's own
 * callbacks do the device matching and the timing.
 */
package lt.jalvabex.igsmalarm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import lt.jalvabex.igsmalarm.utils.L;

/**
 * Receiver which check incoming phone call to detect if call from device (alarm sent call)
 */
public class IncomingCallReceiver extends BroadcastReceiver {

    private static final String TAG = IncomingCallReceiver.class.getSimpleName();
    /**
     * Static, so registration happens once per process; later broadcasts skip it because the field
     * is already set.
     */
    private static TelephonyManager telephonyManager;
    /**
     * One listener is shared by all receiver instances, so the direction flag and outgoing number
     * set here are what its next callback reads.
     */
    private final static PhoneStateChangeListener phoneStateChangeListener = new PhoneStateChangeListener();

    @Override
    public void onReceive(Context context, Intent intent) {

        // Set on every broadcast, before registration, so the listener always has a Context when
        // its callbacks reach DB and SMS helpers.
        phoneStateChangeListener.setContext(context);

        if(telephonyManager==null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateChangeListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            String state = bundle.getString(TelephonyManager.EXTRA_STATE);
            String phoneNumber;
            if (state != null) {
                // Only RINGING marks the call as incoming; other states such as OFFHOOK or IDLE
                // leave the flag as the last broadcast set it.
                if (state.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
                    phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    L.d(TAG, "Incoming call: " + phoneNumber);
                    phoneStateChangeListener.setIncomingCall(true);
                }
            } else {
                // A broadcast without EXTRA_STATE is treated as an outgoing call. Its number is
                // stored because the listener looks up outgoing calls by this value rather than by
                // its callback argument.
                phoneNumber = bundle.getString(Intent.EXTRA_PHONE_NUMBER);
                L.d(TAG, "Outgoing call: " + phoneNumber);
                phoneStateChangeListener.setIncomingCall(false);
                phoneStateChangeListener.setOutgoingCallPhoneNumber(phoneNumber);
            }
        }
    }
}

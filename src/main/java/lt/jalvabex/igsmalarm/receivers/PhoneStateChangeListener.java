/*
 * Follows one phone call through IDLE, RINGING and OFFHOOK callbacks, but only when the number
 * belongs to a stored alarm device. Before its callbacks run, IncomingCallReceiver must set the
 * Context, the call direction and, for outgoing calls, the number. Ringing and talk times are
 * measured from timestamps. On the IDLE that follows ringing or off-hook, the call counts as
 * ended: a short incoming ring can switch the security controller, a history entry is written, and
 * the controllers screen may be reopened. The timing fields are static, while the flags and number
 * belong to the instance.
 */
package lt.jalvabex.igsmalarm.receivers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lt.jalvabex.igsmalarm.GsmAlarmApp;
import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.Activities;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.domain.enums.ActivityType;
import lt.jalvabex.igsmalarm.domain.enums.SecurityMode;
import lt.jalvabex.igsmalarm.domain.enums.SmsImportance;
import lt.jalvabex.igsmalarm.screens.ControllersActivity_;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;
import lt.jalvabex.igsmalarm.utils.SmsRequestUtils;

class PhoneStateChangeListener extends PhoneStateListener {

    private static final String TAG = PhoneStateChangeListener.class.getSimpleName();
    /**
     * Set by RINGING and OFFHOOK; an IDLE with either flag set marks the call as ended and clears
     * both.
     */
    private boolean wasRinging = false;
    private boolean wasOffHook = false;
    private Context context;
    /**
     * 0 means not started; the state handlers reset these so a later IDLE never measures from a
     * stale time.
     */
    private static long startRingTimeStamp = 0L;
    private static long startTalkTimeStamp = 0L;
    private static long ringingDuration = 0L;
    private static long conversationDuration = 0L;
    /**
     * Set in the IDLE case and read, then cleared, in the same callback.
     */
    private boolean isCallEnded;

    private String outgoingCallPhoneNumber;
    private boolean isIncomingCall = false;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        L.d(TAG, "onCallStateChanged()");

        // The stored direction picks the number: the callback's incomingNumber for incoming calls,
        // the receiver-supplied number for outgoing ones.
        List<GsmAlarmDevice> deviceList = getDeviceByPhoneNumbers(incomingNumber, outgoingCallPhoneNumber);
        if (!deviceList.isEmpty()) {
            // When the number matches exactly two devices, only a status request goes to the first
            // one, no durations or history are recorded, and the call's state is cleared for the next call.
            if(deviceList.size() == 2 && state == TelephonyManager.CALL_STATE_IDLE){
                //The number matches two devices, send security status request.
                SmsRequestUtils.requestSecurityStatus(context, deviceList.get(0).getId());
                L.d(TAG, "Sent security status request");
                wasRinging = false;
                wasOffHook = false;
                startRingTimeStamp = 0;
                startTalkTimeStamp = 0;
                ringingDuration = 0L;
                conversationDuration = 0L;
            } else {
                // Used for a single match, for three or more matches, and for RINGING or OFFHOOK
                // with two matches; in each case only the first device is used. With two matches,
                // timestamps are still recorded, but the IDLE goes to the status-request branch
                // instead.
                int deviceId = deviceList.get(0).getId();
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        L.d(TAG + " IDLE", "IDLE");
                        if (wasRinging || wasOffHook) {
                            isCallEnded = true;
                            wasRinging = false;
                            wasOffHook = false;
                        }
                        // A zero ringingDuration here means OFFHOOK never fixed it, so the call
                        // was not answered and rang until IDLE. For example, a ring at 10,000 ms
                        // and IDLE at 17,500 ms give 7,500 ms.
                        if (startRingTimeStamp != 0 && ringingDuration == 0) {
                            ringingDuration = System.currentTimeMillis() - startRingTimeStamp;
                        }
                        L.d(TAG + " IDLE", "ringingDuration --->  " + ringingDuration);

                        // Only answered calls have a talk start, so an unanswered call keeps
                        // conversationDuration at 0.
                        if (startTalkTimeStamp != 0)
                            conversationDuration = System.currentTimeMillis() - startTalkTimeStamp;
                        L.d(TAG + " IDLE", "conversationDuration --->  " + conversationDuration);

                        // Cleared so that a repeated IDLE without a new ring measures nothing.
                        startRingTimeStamp = 0;
                        startTalkTimeStamp = 0;

                        L.d(TAG + " IDLE", "\n isIncomingCall: "
                                + isIncomingCall
                                + "\n Incoming Phone Number: " + incomingNumber
                                + "\n Outgoing Phone Number: " + outgoingCallPhoneNumber
                                + "\n Ringing duration: " + ringingDuration + " milisec." +
                                "\n Conversation duration: " + conversationDuration + " milisec.");
                        break;

                    case TelephonyManager.CALL_STATE_RINGING:
                        L.d(TAG + " RINGING", "RINGING");
                        wasRinging = true;
                        startRingTimeStamp = System.currentTimeMillis();
                        L.d(TAG + " RINGING", "startRingTimeStamp --->  " + startRingTimeStamp);
                        break;

                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        L.d(TAG + " OFFHOOK", "OFFHOOK");
                        wasOffHook = true;
                        // An answered call fixes the ringing time here, and the IDLE case keeps it
                        // because it is no longer zero. For example, a ring at 10,000 ms and
                        // off-hook at 12,000 ms give 2,000 ms, and talk time is counted from
                        // 12,000 ms.
                        if (startRingTimeStamp != 0) {
                            ringingDuration = System.currentTimeMillis() - startRingTimeStamp;
                            L.d(TAG + " OFFHOOK", "ringingDuration --->  " + ringingDuration);
                        }

                        startRingTimeStamp = 0;
                        startTalkTimeStamp = System.currentTimeMillis();
                        L.d(TAG + " OFFHOOK", "startRingTimeStamp --->  " + startRingTimeStamp);
                        break;
                }

                if (isCallEnded) {
                    isCallEnded = false;
                    L.d(TAG, "Call Ended");

                    // Integer division truncates, so 7,500 ms becomes 7 s. Only incoming rings of
                    // 3 to 13 whole seconds switch the controller: 2,999 ms gives 2 and 14,000 ms
                    // gives 14, and neither qualifies.
                    int ringingDurationInSeconds = (int) (ringingDuration / 1000L);
                    if (isIncomingCall && ringingDurationInSeconds > 2 && ringingDurationInSeconds < 14) {
                        switchSecurityControllerState(context, deviceId);
                    }
                    // Written for every ended call in this branch. It must come before the reset
                    // below, because it formats the durations.
                    saveCallToActivities(context, deviceId, isIncomingCall);
                    ringingDuration = 0L;
                    conversationDuration = 0L;

                    // If the app's stored context is an Activity, that Activity is finished and
                    // ControllersActivity_ is started. FLAG_ACTIVITY_NEW_TASK is needed because
                    // the listener's context may not be an Activity.
                    if (GsmAlarmApp.getContext() != null && GsmAlarmApp.getContext() instanceof Activity) {
                        ((Activity) GsmAlarmApp.getContext()).finish();

                        Intent callIntent = new Intent(context.getApplicationContext(), ControllersActivity_.class);
                        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(callIntent);
                    }
                }
            }
        }
    }

    private List<GsmAlarmDevice> getDeviceByPhoneNumbers(String incomingNumber, String outgoingCallPhoneNumber) {

        List<GsmAlarmDevice> deviceList;
        if (isIncomingCall) {
            deviceList = DB.instance(context).getDevicesByPhoneNumber(incomingNumber);
        } else {
            deviceList = DB.instance(context).getDevicesByPhoneNumber(outgoingCallPhoneNumber);
        }

        return deviceList;
    }

    /**
     * E param 33, 22 or 0 only sends a status request. Otherwise the digits decide: a tens digit
     * of 2 or 3 arms with FULL_ARM, else a ones digit of 2 or 3 disarms, else nothing is sent. For
     * example, 21 arms, 12 disarms and 11 does nothing.
     */
    private void switchSecurityControllerState(Context context, int deviceId) {
        int eParam = DeviceConfig.getEParam(context, deviceId);
        if (eParam == 33 || eParam == 22 || eParam == 0)
            SmsRequestUtils.requestSecurityStatus(context, deviceId);
        else {
            List<Integer> digits = splitIntToDigits(eParam);
            if (digits.get(0) == 2 || digits.get(0) == 3)
                DeviceConfig.turnOnSecurityController(context, deviceId, SecurityMode.FULL_ARM);
            else if (digits.get(1) == 2 || digits.get(1) == 3)
                DeviceConfig.turnOffSecurityController(context, deviceId);
        }
    }

    /**
     * The two decimal digits, tens first. For example, 21 becomes [2, 1] and 2 (E02) becomes [0, 2].
     */
    private List<Integer> splitIntToDigits(int eParam) {

        List<Integer> digits = new ArrayList<>();
        // Values of 100 or more leave more than one digit in the first entry, for example 123
        // gives [12, 3].
        digits.add(eParam / 10);
        digits.add(eParam % 10);
        return digits;
    }

    private void saveCallToActivities(Context context, int deviceId, boolean isIncomingCall) {
        L.d(TAG, "saveCallToActivities()");

        // The date is taken when the call ends, not when it started.
        String date = ControllerConfig.LAST_EVENT_DATE_FORMAT.format(Calendar.getInstance().getTime());
        Activities activities = new Activities();
        activities.setDeviceId(deviceId);

        String text;
        if (isIncomingCall) {
            text = context.getString(R.string.history_msg_about_incoming_call);
            activities.setAction(ActivityType.RECEIVED);
            activities.setType(SmsImportance.RESPONSE);
        } else {
            text = context.getString(R.string.history_msg_about_outgoing_call);
            activities.setAction(ActivityType.SENT);
            activities.setType(SmsImportance.REQUEST);
        }

        // The arguments are the date, then the ringing seconds and the talk seconds, both
        // truncated, and both string resources must use placeholders in that order. For example,
        // 7,500 ms of ringing is shown as 7.
        text = String.format(text, date, ringingDuration / 1000, conversationDuration / 1000);
        activities.setSmsText(text);
        // The row is stored first, then listeners are told to reload the activity history.
        DB.instance(context).getActivitiesReDao().create(activities);
        BroadcastUtils.notifyActivitiesUpdated(context);
    }

    /**
     * Replaced on every receiver broadcast; DB lookups, SMS requests and string loading all use
     * it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public void setIncomingCall(boolean incomingCall) {
        isIncomingCall = incomingCall;
    }

    public void setOutgoingCallPhoneNumber(String outgoingCallPhoneNumber) {
        this.outgoingCallPhoneNumber = outgoingCallPhoneNumber;
    }
}

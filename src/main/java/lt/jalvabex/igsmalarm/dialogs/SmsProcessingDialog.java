/*
 * Shows a waiting dialog while an RNCTask runs, counting seconds up to repeatCount. A background
 * timer thread sleeps one second per pass and posts REFRESH to a Handler, and refreshTimer
 * increments the count and updates the view. The dialog closes on a local SMS_RECEIVED broadcast,
 * on timeout at repeatCount while visible, through the static stopAndClose, or when the user
 * cancels. Sent and delivered status broadcasts append lines to a log view. The count, views,
 * timer thread and tracked instance are static so that a fragment re-created after a configuration
 * change continues from saved state and keeps the running RNCTask.
 */
package lt.jalvabex.igsmalarm.dialogs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.receivers.SMSDeliverStatusReceiver;
import lt.jalvabex.igsmalarm.receivers.SMSSentStatusReceiver;
import lt.jalvabex.igsmalarm.tasks.RNCTask;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.L;

public class SmsProcessingDialog extends DialogFragment {

    private static final String TAG = SmsProcessingDialog.class.getSimpleName();

    private static final String PARAM_CURRENT_SECOND = "currentSecond";
    private static final String PARAM_DIALOG_TEXT = "dialogText";

    /**
     * Both the timeout in seconds and the argument passed to RNCTask.execute.
     */
    public static final int repeatCount = 120;
    /**
     * Static, so every instance's timer loop reads the same count; a restored fragment overwrites
     * it from its saved state.
     */
    private static volatile int currentSecond = 0;
    /**
     * Static view references point to the most recently created view, so callbacks from any
     * instance write into that view.
     */
    private static TextView secondsTV;
    private static TextView messagesTextView;

    /**
     * Each of these flags ends the timer loop and stops refreshTimer from counting.
     */
    private volatile boolean isCancelledByUser = false;
    private volatile boolean isInterrupted = false;
    private volatile boolean isGotSmsResponse = false;

    /**
     * The same receiver objects are registered and unregistered, so the pairs match for this
     * fragment.
     */
    private final SMSSentStatusReceiver smsSentStatusReceiver = new SMSSentStatusReceiver();
    private final SMSDeliverStatusReceiver smsDeliveredStatusReceiver = new SMSDeliverStatusReceiver();

    private RNCTask rncTask;

    /**
     * Keeps the first constructed instance until dismiss clears it, or its view is destroyed.
     * stopAndClose acts only on that one.
     */
    private static SmsProcessingDialog instance = null;

    /**
     * Static and shared; null tells onCreateView to start a new timer.
     */
    private static Thread timerThread = null;

    private static final int REFRESH = 987654;

    /**
     * Bound to the looper of the thread that constructs the fragment, so refreshTimer and the
     * timeout dismiss run there rather than on the timer thread.
     */
    private Handler hRefresh = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH:
                    refreshTimer();
                    break;
            }
        }
    };


    public SmsProcessingDialog() {
        L.d(TAG, "SmsProcessingDialog()");
        if (instance == null) {
            instance = this;
        }

        // Every new fragment object, including one the system re-creates, clears the static timer.
        // The destroyed fragment's timer ends in onDestroyView. onCreateView then starts a fresh
        // timer, and for a new dialog a fresh RNCTask.
        timerThread = null;
        rncTask = null;
    }

    /**
     * Acts only on the tracked instance and does nothing when none is tracked.
     */
    public static void stopAndClose() {
        if (getInstance() != null) {
            getInstance().dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.dialog_sms_processing,
                container);
        secondsTV = (TextView) view.findViewById(R.id.smsProcessingSecondsTextView);
        messagesTextView = (TextView) view.findViewById(R.id.smsProcessingLogTextView);

        getDialog().setTitle(R.string.dialog_title_waiting_for_response);

        // Restores the count and log text, and shows the restored count.
        if (savedInstanceState != null) {
            currentSecond = savedInstanceState.getInt(PARAM_CURRENT_SECOND);
            messagesTextView.setText(savedInstanceState.getString(PARAM_DIALOG_TEXT));
            secondsTV.setText(String.valueOf(currentSecond));
        } else {
            currentSecond = 0;
        }


        // The constructor nulls the static timer, so each new fragment object starts its own timer
        // here.
        if (timerThread == null) {
            timerThread = createTimer();
            timerThread.start();
            // A dialog restored after a rotation keeps the RNCTask still running for it. A new one,
            // or one restored in a new process, stops any earlier RNCTask and starts a new one.
            if (savedInstanceState == null || RNCTask.getInstance() == null) {
                RNCTask.stop();
                rncTask = new RNCTask(getActivity());
                // A newly constructed task is PENDING, so it starts with repeatCount as its
                // argument.
                if (rncTask.getStatus() == AsyncTask.Status.PENDING) {
                    rncTask.execute(repeatCount);
                }
            }
        }

        // Registered on every view creation. dismiss, onCancel and onDestroyView unregister.
        registerReceivers();

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        L.d(TAG, "onSaveInstanceState()");
        outState.putInt(PARAM_CURRENT_SECOND, currentSecond);
        // The log text is read from the static view, which belongs to the latest created view.
        outState.putString(PARAM_DIALOG_TEXT, messagesTextView.getText().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The timer thread is not interrupted here, so its loop ends at the next check, at most
        // about one sleep later.
        isCancelledByUser = true;
        unregisterReceivers();
        L.d(TAG, "Progress dialog cancelled by user");
    }

    @Override
    public void onDestroyView() {
        // A configuration change destroys this fragment without dismiss or cancel: its timer,
        // receivers and static instance end here, and the restored fragment sets up its own.
        isInterrupted = true;
        unregisterReceivers();
        if (instance == this) {
            instance = null;
        }
        super.onDestroyView();
    }

    @Override
    public void dismiss() {
        L.d(TAG, "dismiss()");
        unregisterReceivers();
        // Sets the count to repeatCount together with isInterrupted, so the timer's checkTimeOut
        // does not post a second dismiss.
        stopTimeThread();

        instance = null;
        // Any exception from the base dismiss is printed and dropped, so dismiss calls from
        // receivers or the timeout do not throw.
        try {
            super.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Thread createTimer() {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // The count is increased on the handler's thread, not here, so a few extra REFRESH
                // messages may be posted near the limit; refreshTimer's guard keeps it from
                // passing repeatCount.
                while (currentSecond < repeatCount && !isInterrupted && !isGotSmsResponse && !isCancelledByUser) {
                    try {
                        Thread.sleep(1 * 1000);
                    } catch (InterruptedException e) {
                        // interrupted by stopTimeThread(); the loop condition ends the wait
                    }
                    // Sent even after an interrupt; the flags then make refreshTimer ignore it.
                    hRefresh.sendEmptyMessage(REFRESH);
                }

                checkTimeOut();

            }

            private void checkTimeOut() {
                // A timeout only when the count reached exactly repeatCount and no other flag
                // ended the wait; stopTimeThread also sets isInterrupted, which excludes it.
                if (currentSecond == repeatCount && !isInterrupted && !isGotSmsResponse && !isCancelledByUser) {
                    L.e(TAG, "Time out: Not get SMS with response per: " + repeatCount + " seconds.");
                    // The dialog is closed on the main thread.
                    hRefresh.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isVisible()) {
                                dismiss();
                            }
                        }
                    });
                }
            }
        });

    }

    private void stopTimeThread() {
        // Because currentSecond is static, this also ends the loop of any other instance's timer.
        currentSecond = repeatCount;
        isInterrupted = true;
        if (timerThread != null && timerThread.isAlive()) {
            timerThread.interrupt();
        }
        // Clearing the static reference lets the next onCreateView start a fresh timer.
        timerThread = null;
        rncTask = null;
    }

    private void refreshTimer() {
        // Stops at repeatCount, e.g. it shows 120 at most. A tick of a destroyed fragment's timer
        // does not count.
        if (currentSecond != repeatCount && !isCancelledByUser && !isGotSmsResponse && !isInterrupted) {
            currentSecond++;
            secondsTV.setText(String.valueOf(currentSecond));

            String logMessage = "Waiting for response: " + secondsTV.getText().toString() + " sec. ";
            if(timerThread != null) {
                logMessage += " Timer thread hashCode: " + timerThread.hashCode();
            }
            L.d(TAG, logMessage);
        }
    }

    private void registerReceivers() {
        L.d(TAG, "Register receivers");
        // The sent and delivered actions are registered twice: globally to their own receivers and
        // locally to smsSendingStatusReceiver, which takes both local filters.
        BroadcastUtils.registerReceiver(getActivity(), smsSentStatusReceiver, new IntentFilter("lt.jalvabex.igsmalarm.SMS_SENT"));
        BroadcastUtils.registerReceiver(getActivity(), smsDeliveredStatusReceiver, new IntentFilter("lt.jalvabex.igsmalarm.SMS_DELIVERED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsSendingStatusReceiver, new IntentFilter("lt.jalvabex.igsmalarm.SMS_SENT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsSendingStatusReceiver, new IntentFilter("lt.jalvabex.igsmalarm.SMS_DELIVERED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(smsReceivedReceiver, new IntentFilter("lt.jalvabex.igsmalarm.SMS_RECEIVED"));
    }

    private void unregisterReceivers() {
        L.d(TAG, "Unregister receivers");
        // Without an attached activity nothing is unregistered.
        if (getActivity() == null) {
            return;
        }
        if (smsSentStatusReceiver != null) {
            BroadcastUtils.unregisterReceiver(getActivity(), smsSentStatusReceiver);
        }
        if (smsDeliveredStatusReceiver != null) {
            BroadcastUtils.unregisterReceiver(getActivity(), smsDeliveredStatusReceiver);
        }
        if (smsReceivedReceiver != null) {
            // LocalBroadcastManager removes all filters of a receiver in one call, so the two
            // registrations of smsSendingStatusReceiver go together.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsReceivedReceiver);
        }
        if (smsSendingStatusReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(smsSendingStatusReceiver);
        }
    }

    private final BroadcastReceiver smsSendingStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String newMessage = intent.getStringExtra("message");
            L.d(TAG, newMessage);
            String displayMassages = messagesTextView.getText().toString();
            // A line is appended only when its text is not already in the log, so a repeated
            // status shows once.
            if (!displayMassages.contains(newMessage)) {
                messagesTextView.setText(displayMassages + "\n" + newMessage);
            }
        }
    };

    private final BroadcastReceiver smsReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d(TAG, "Has got new message");
            // Set before dismiss so the timer loop ends and checkTimeOut does not report a
            // timeout.
            isGotSmsResponse = true;
            RNCTask.stop();
            // Closes only while the dialog is visible; otherwise only the flag and the task stop
            // take effect.
            if (isVisible()) {
                SmsProcessingDialog.this.onResume();
                dismiss();
            }
        }
    };

    private static SmsProcessingDialog getInstance() {
        return instance;
    }
}

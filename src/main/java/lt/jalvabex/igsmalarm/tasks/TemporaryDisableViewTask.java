/*
 * Disables a view at once and, after 2 seconds, re-enables it on the thread that created the task.
 * The timer thread only sends a message to a Handler bound to the constructing thread's looper, so
 * the view is never touched off that thread.
 */
package lt.jalvabex.igsmalarm.tasks;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import java.util.Timer;
import java.util.TimerTask;

import lt.jalvabex.igsmalarm.utils.L;

/**
 * Temporarily disables a view and enables it again after a short delay.
 */
public class TemporaryDisableViewTask {
    private static final String TAG = TemporaryDisableViewTask.class.getSimpleName();

    /**
     * The handler ignores the message code, so any message re-enables the view.
     */
    private static final int KEY_UPDATE_ENABLE_STATUS = 987254;
    private static final int defaultDisableDuration = 2;

    private Timer mTimer;
    private final View view;

    public TemporaryDisableViewTask(View view){
        this.view = view;
        startEnableViewTimer(defaultDisableDuration);
    }

    private void startEnableViewTimer(int duration){
        // In the constructor mTimer is still null, so this cancels nothing; each instance
        // schedules one timer.
        endTimer();
        setViewEnableStatus(false);
        mTimer = new Timer(true);
        // The delay is in seconds: the default 2 gives 2000 ms.
        mTimer.schedule(new enableViewTask(), duration * 1000);
    }

    private void endTimer(){
        if (mTimer != null){
            mTimer.cancel();
            mTimer.purge();
        }
    }

    private void setViewEnableStatus(final boolean status){
        if (view != null) {
            view.setEnabled(status);
            L.d(TAG, "View status changed to " + status);
        }

    }

    /**
     * Field initializers run before the constructor body, so this handler exists before the timer
     * is scheduled. It binds to the looper of the thread that constructs the task.
     */
    private Handler updateEnabledStatusHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            setViewEnableStatus(true);
        }
    };


    private class enableViewTask extends TimerTask {
        @Override
        public void run() {
            // Re-enabling is handed to the handler rather than done here, because this runs on the
            // timer thread.
            updateEnabledStatusHandler.sendEmptyMessage(KEY_UPDATE_ENABLE_STATUS);
        }
    }
}

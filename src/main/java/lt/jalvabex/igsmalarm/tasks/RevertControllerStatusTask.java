/*
 * Creating an instance does all the work. It cancels the controller's earlier timer, schedules a
 * daemon timer to set the status to OFF at now plus the duration in minutes, and stores the finish
 * time. It then broadcasts a status change. When the timer fires, it stores OFF and broadcasts
 * again. The static map is shared by all instances, keyed per device and controller.
 */
package lt.jalvabex.igsmalarm.tasks;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import lt.jalvabex.igsmalarm.domain.enums.CStatus;
import lt.jalvabex.igsmalarm.utils.BroadcastUtils;
import lt.jalvabex.igsmalarm.utils.ControllerConfig;
import lt.jalvabex.igsmalarm.utils.L;

/**
 *  Reverts the stored controller status to OFF once the given working duration (in minutes) has elapsed.
 */
public class RevertControllerStatusTask {
    private static final String TAG = RevertControllerStatusTask.class.getSimpleName();
    /** The pending timer of each controller, keyed "deviceId_controllerId", so a new duration ends the old one. */
    private static final Map<String, Timer> timers = new HashMap<String, Timer>();
    private final Context context;
    private final int deviceId;
    private final Timer mTimer;
    private final int controllerId;

    public RevertControllerStatusTask(final Context context, int deviceId, int controllerId, int duration){

        this.context = context;
        this.deviceId = deviceId;
        this.controllerId = controllerId;
        // This must run after deviceId and controllerId are assigned, since it builds the map key
        // from them.
        endTimer();
        mTimer = new Timer(true);
        timers.put(deviceId + "_" + controllerId, mTimer);
        // Minutes are converted to milliseconds in int arithmetic before being added. For example,
        // 5 gives 300000 ms; durations above 35791 minutes overflow.
        long finishAt = System.currentTimeMillis() + (duration * 60 * 1000);
        mTimer.schedule(new updateStatusTask(), new Date(finishAt));
        // The stored finish time lets other code show when the controller will turn off.
        ControllerConfig.setDurationFinishedAt(context, deviceId, controllerId, finishAt);
        BroadcastUtils.notifyControllerStatusChanged(context);

        L.d(TAG, "Controller status update has started and will be finished after: " + duration + "min.");
    }

    private void endTimer(){
        Timer oldTimer = timers.get(deviceId + "_" + controllerId);
        if (oldTimer != null){
            oldTimer.cancel();
            oldTimer.purge();
        }
    }

    private final class updateStatusTask extends TimerTask {
        @Override
        public void run() {
            L.d(TAG, "Revert device: " + deviceId + " controller: " + controllerId + " status to: " + CStatus.OFF);
            // Runs on the timer's background thread, not the main thread.
            ControllerConfig.setStatus(context, deviceId, controllerId, CStatus.OFF);
            BroadcastUtils.notifyControllerStatusChanged(context);
        }
    }
}

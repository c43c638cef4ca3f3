package lt.jalvabex.igsmalarm.receivers;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.util.List;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.screens.ControllerFragment;
import lt.jalvabex.igsmalarm.screens.MainActivity;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * Reminds about a device's SIM card expiring. updateAllAlarms sets one alarm per device, and the
 * alarm brings its device id back to onReceive, which posts the notification. The alarm goes off
 * when the device page starts showing its SIM expiration banner, that is when fewer than 14 whole
 * days are left.
 */
public class SimExpirationAlarmSetter extends BroadcastReceiver {

    private static final String TAG = SimExpirationAlarmSetter.class.getSimpleName();
    private static final String DEVICE_ID = "DEVICE_ID";
    /**
     * The same window as the banner in ControllerFragment.
     */
    private static final int NOTIFY_DAYS_BEFORE_EXPIRATION = 14;
    private static final long DAY_IN_MILLIS = 1000L * 60 * 60 * 24;

    /**
     * Checks again what the banner checks, because the reminder may have been turned off, or the
     * device deleted, after the alarm was set.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        int deviceId = intent.getIntExtra(DEVICE_ID, -1);
        int daysLeft = ControllerFragment.getDaysLeftUntilSimExpire(context, deviceId);
        L.d(TAG, "onReceive(deviceId: " + deviceId + ", daysLeft: " + daysLeft + ")");
        if (daysLeft <= NOTIFY_DAYS_BEFORE_EXPIRATION && DeviceConfig.isNotifyAboutSimExpiration(context, deviceId)) {
            showNotification(context, deviceId, daysLeft);
        }
    }

    /**
     * Sets the alarm of every listed device whose reminder is on, replacing an earlier one, and
     * cancels it for the others. A date already inside the window fires the alarm at once.
     */
    public void updateAllAlarms(Context context, List<Integer> deviceIds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int deviceId : deviceIds) {
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, deviceId,
                    new Intent(context, SimExpirationAlarmSetter.class).putExtra(DEVICE_ID, deviceId),
                    getPendingIntentFlags());
            Long expiration = DeviceConfig.getSimExpirationTimeInMillis(context, deviceId);
            if (DeviceConfig.isNotifyAboutSimExpiration(context, deviceId) && expiration != null) {
                // The banner counts any part of a day as a day, so it appears 1 ms after exactly
                // 14 days are left.
                long triggerAt = expiration - NOTIFY_DAYS_BEFORE_EXPIRATION * DAY_IN_MILLIS + 1;
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, alarmIntent);
                L.d(TAG, "SIM expiration alarm set, deviceId: " + deviceId + ", at: " + triggerAt);
            } else {
                alarmManager.cancel(alarmIntent);
                L.d(TAG, "SIM expiration alarm cancelled, deviceId: " + deviceId);
            }
        }
    }

    /**
     * The banner's texts: title with the device name; under 1 day the expired text, otherwise the
     * days left. A tap opens the app.
     */
    private void showNotification(Context context, int deviceId, int daysLeft) {
        String title = String.format(context.getString(R.string.nm_sim_expiration_message_title),
                DeviceConfig.getName(context, deviceId));
        String text;
        if (daysLeft < 1) {
            text = context.getString(R.string.nm_sim_expiration_message_text_expired);
        } else {
            text = String.format(context.getString(R.string.nm_sim_expiration_message_text_with_time), daysLeft);
        }

        Intent openAppIntent = new Intent(context, MainActivity.class);
        openAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent openAppPIntent = PendingIntent.getActivity(context, deviceId, openAppIntent,
                getPendingIntentFlags());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(openAppPIntent)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_alarm);

        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The tag keeps these ids apart from the alarm notification's id 0; one per device.
        notificationManager.notify(TAG, deviceId, builder.build());
    }

    /**
     * FLAG_IMMUTABLE exists from API 23 and is required from API 31.
     */
    private static int getPendingIntentFlags() {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return flags;
    }
}

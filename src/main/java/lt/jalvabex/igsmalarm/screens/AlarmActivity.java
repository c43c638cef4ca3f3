/*
 * Runs a device alarm screen: after views are bound it wakes the screen, shows the SMS text and
 * the device's icon, name and number, raises the music stream to its maximum, then sounds and
 * vibrates in cycles and posts a notification. Each cycle lasts ALARM_DURATION and a new one
 * starts every ALARM_REPEAT, so the alarm runs 60 s on and 60 s off until the activity is
 * destroyed. Timer threads and the main thread share isCancelled and the timer fields. onStop puts
 * back the saved volume, and onDestroy stops the player, cancels every timer and releases the wake
 * lock. The call and stop handlers both finish, which ends the alarm.
 */
package lt.jalvabex.igsmalarm.screens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.utils.BitmapUtils;
import lt.jalvabex.igsmalarm.utils.CallUtils;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;
import lt.jalvabex.igsmalarm.utils.DeviceUtils;
import lt.jalvabex.igsmalarm.utils.L;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;

@EActivity(R.layout.activity_alarm)
public class AlarmActivity extends Activity {

    /**
     * Set true in onStart and false in onStop; being static, it is shared by all instances rather
     * than tied to one.
     */
    public static boolean isActivityActive = false;

    /**
     * Injected from the launching intent's DEVICE_ID extra; every DeviceConfig lookup here and
     * both notification intents use it.
     */
    @Extra("DEVICE_ID")
    public int deviceId;
    /**
     * Volatile because onDestroy sets it on the main thread while repeat tasks read it on timer
     * threads; once it is true, startAlarmSoundTimer and startAlarmVibrationTimer do nothing.
     */
    private volatile boolean isCancelled = false;

    private final static String TAG = AlarmActivity.class.getSimpleName();

    /**
     * Sound and vibration run for 60 000 ms of each cycle, and a cycle restarts every 120 000 ms:
     * on at 0 s, off at 60 s, on again at 120 s.
     */
    private final static long ALARM_DURATION = 60 * 1000;
    private final static long ALARM_REPEAT = 120 * 1000;

    public static final String ACTION_CALL_TO_DEVICE = "ACTION_CALL_TO_DEVICE";

    private Vibrator vibrator;
    private MediaPlayer mMediaPlayer;

    /**
     * Each field holds the latest Timer of its kind; a cancelled Timer can't take new tasks, so
     * every cycle cancels the old one and creates a new daemon Timer.
     */
    private Timer stopSoundTimer;
    private Timer repeatSoundTimer;
    private Timer vibroTimer;
    private Timer stopVibroTimer;
    private Timer repeatVibroTimer;
    /**
     * Music stream volume from before initMediaPlayer raised it, put back in onStop.
     */
    private int currentVolLevel;
    /** Held from initUI until onDestroy. */
    private PowerManager.WakeLock wakeLock;

    /** Non-generic, as the generated subclass's view lookup interface declares it. */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    /**
     * Order matters: the player must exist before startAlarmSoundTimer calls start on it, and
     * initUI takes the wake lock that onDestroy releases.
     */
    @AfterViews
    public void initViews() {
        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        initMediaPlayer();
        initUI();
        initDeviceInfoToUI();
        startAlarmSoundTimer();
        startAlarmVibrationTimer();
        notificationBuildFactory();
    }

    private void initMediaPlayer() {
        // MediaPlayer.create returns an already prepared player, so start can be called with no
        // prepare step.
        mMediaPlayer = MediaPlayer.create(this, R.raw.alarm_industrial);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        currentVolLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolumeMusic = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The alarm plays on STREAM_MUSIC at full volume; the flag suppresses the feedback sound
        // and vibration of the volume change.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolumeMusic, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Looping keeps the sound going until StopAlarmSoundTimerTask pauses it.
        mMediaPlayer.setLooping(true);
    }

    private void initUI() {
        wakeLock = DeviceUtils.wakeUpScreen(this);
        TextView alarmSText = (TextView) findViewById(R.id.alarmSmsText);
        alarmSText.setText(getSmsText());
    }

    @Override
    protected void onStart() {
        L.d(TAG, "onStart()");
        super.onStart();
        isActivityActive = true;
    }

    @Override
    public void onStop() {
        L.d(TAG, "onStop()");
        super.onStop();
        isActivityActive = false;
        AudioManager audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Runs each time the activity leaves view, not only on finish.
        audioMgr.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
    }

    @Override
    protected void onDestroy() {
        L.d(TAG, "onDestroy()");
        mMediaPlayer.stop();
        // Set before the timers are ended, so any repeat task that runs afterwards starts no new
        // cycle.
        isCancelled = true;
        endTimer(stopSoundTimer);
        endTimer(repeatSoundTimer);
        endTimer(stopVibroTimer);
        endTimer(vibroTimer);
        endTimer(repeatVibroTimer);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
        // Released only after the timers are ended, as their tasks call pause on this player.
        mMediaPlayer.release();
        super.onDestroy();
    }

    private String getSmsText() {
        Bundle extras = getIntent().getExtras();
        // Null when the intent has no extras or no SMS_TEXT entry; TextView shows null as empty
        // text.
        return extras != null ? extras.getString("SMS_TEXT") : null;
    }

    private void initDeviceInfoToUI() {
        ImageView image = (ImageView) findViewById(R.id.itemDeviceIconImageView);
        TextView deviceName = (TextView) findViewById(R.id.itemDeviceNameTextView);
        TextView deviceNumber = (TextView) findViewById(R.id.itemDevicePhoneNumberTextView);
        Drawable deviceIcon = BitmapUtils.getDrawable(this, DeviceConfig.getIconPath(this, deviceId));
        // With no drawable found, the layout's own image stays.
        if (deviceIcon != null) {
            image.setImageDrawable(deviceIcon);
        }
        deviceName.setText(DeviceConfig.getName(this, deviceId));
        deviceNumber.setText(DeviceConfig.getPhoneNumber(this, deviceId));
        hideCallButtonOnGateControlMode();
    }

    private void hideCallButtonOnGateControlMode() {
        if (DeviceConfig.getWorkingMode(this, deviceId) == DeviceWorkingMode.GATE_CONTROL) {
            // Removed with GONE rather than INVISIBLE, so the button takes no space in the layout.
            findViewById(R.id.alarmCallButton).setVisibility(View.GONE);
        }
    }

    private void playAlarmSound() {
        L.d(TAG, "playAlarmSound()");
        mMediaPlayer.start();
    }

    /* Buttons listeners */
    public void onClickCall(View view) {
        // Finishing after the call leads to onDestroy, which silences the alarm.
        CallUtils.call(this, DeviceConfig.getPhoneNumber(this, deviceId));
        finish();
    }

    public void onClickStopAlarm(View view) {
        finish();
    }

    /* Timers */
    private final class StopAlarmSoundTimerTask extends TimerTask {

        @Override
        public void run() {
            L.d(TAG, "StopAlarmSoundTimerTask()");
            // Paused, not stopped: a stopped player would need preparing again before the next
            // cycle's start, while a paused one resumes from its position.
            mMediaPlayer.pause();
        }
    }

    private final class RepeatAlarmSoundTimerTask extends TimerTask {

        @Override
        public void run() {
            L.d(TAG, "RepeatAlarmSoundTimerTask()");
            // Runs on repeatSoundTimer's thread; startAlarmSoundTimer cancels that same timer,
            // which Timer allows from inside its own task, and schedules fresh ones.
            startAlarmSoundTimer();
        }
    }

    private void startAlarmSoundTimer() {
        if (!isCancelled) {
            L.d(TAG, "startAlarmSoundTimer()");
            playAlarmSound();

            endTimer(stopSoundTimer);
            stopSoundTimer = new Timer(true);
            stopSoundTimer.schedule(new StopAlarmSoundTimerTask(), ALARM_DURATION);

            endTimer(repeatSoundTimer);
            repeatSoundTimer = new Timer(true);
            repeatSoundTimer.schedule(new RepeatAlarmSoundTimerTask(), ALARM_REPEAT);
        }
    }

    private final class RepeatAlarmVibroTimerTask extends TimerTask {

        @Override
        public void run() {
            L.d(TAG, "RepeatAlarmVibroTimerTask()");
            startAlarmVibrationTimer();
        }
    }

    private final class VibroTimerTask extends TimerTask {

        @Override
        public void run() {
            L.d(TAG, "VibroTimerTask()");
            // Fired every 2 000 ms, a 1 000 ms buzz gives 1 s on and 1 s off: 30 pulses in the 60
            // s window.
            vibrator.vibrate(1000);
        }
    }

    private final class StopAlarmVibroTimerTask extends TimerTask {

        @Override
        public void run() {
            L.d(TAG, "StopAlarmVibroTimerTask()");
            // Ends only the pulses; repeatVibroTimer still starts the next cycle at 120 s.
            endTimer(vibroTimer);
        }
    }

    private void startAlarmVibrationTimer() {
        if (!isCancelled) {
            L.d(TAG, "startAlarmVibrationTimer()");

            endTimer(vibroTimer);
            vibroTimer = new Timer(true);
            vibroTimer.schedule(new VibroTimerTask(), 0, 2000);

            endTimer(stopVibroTimer);
            stopVibroTimer = new Timer(true);
            stopVibroTimer.schedule(new StopAlarmVibroTimerTask(), ALARM_DURATION);

            endTimer(repeatVibroTimer);
            repeatVibroTimer = new Timer(true);
            repeatVibroTimer.schedule(new RepeatAlarmVibroTimerTask(), ALARM_REPEAT);
        }
    }

    /**
     * Null on the first cycle, before any timer of that kind exists; purge drops the cancelled
     * tasks from the queue.
     */
    private void endTimer(Timer timer) {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    public void notificationBuildFactory() {
        String title = getString(R.string.alarm_title);
        String contentText = DeviceConfig.getName(this, deviceId);
        String actionTitle = getString(R.string.controller_button_call);

        Intent intentShowDevice = new Intent(this, ControllersActivity_.class);
        intentShowDevice.putExtra("DEVICE_ID", deviceId);
        // CLEAR_TOP reuses an existing controllers screen in the task, closing screens above it,
        // instead of stacking a new one.
        intentShowDevice.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 is shared with the call intent; the differing action is what keeps the
        // two PendingIntents separate. FLAG_UPDATE_CURRENT puts this alarm's device into a
        // PendingIntent left by an earlier alarm.
        PendingIntent showDevicePIntent = PendingIntent.getActivity(this, 0, intentShowDevice, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent intentCall = new Intent(this, ControllersActivity_.class);
        intentCall.putExtra("DEVICE_ID", deviceId);
        intentCall.setAction(ACTION_CALL_TO_DEVICE);
        intentCall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent callDevicePIntent = PendingIntent.getActivity(this, 0, intentCall, PendingIntent.FLAG_UPDATE_CURRENT);

        // Jelly Bean and later get Notification.Builder with high priority and a call action;
        // older versions get NotificationCompat with no action, only the tap intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            showNotification(title, contentText, actionTitle, showDevicePIntent, callDevicePIntent);
        } else {
            showNotificationOldVersion(title, contentText, showDevicePIntent);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void showNotificationOldVersion(String title, String contentText, PendingIntent showDevicePIntent) {
        NotificationCompat.Builder myNotification = new NotificationCompat.Builder(this)
                .setContentTitle(title)
                .setContentText(contentText)
                .setContentIntent(showDevicePIntent)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_alarm);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Both paths post under id 0, so a newer alarm notification replaces the older one rather
        // than adding a second.
        notificationManager.notify(0, myNotification.build());
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void showNotification(String title, String contentText, String actionTitle, PendingIntent showDevicePIntent,
                                  PendingIntent callDevicePIntent) {
        Notification noti = new Notification.Builder(this).setContentTitle(title).setContentText(contentText)
                .setSmallIcon(R.drawable.ic_stat_alarm).setContentIntent(showDevicePIntent)
                .setDefaults(Notification.DEFAULT_SOUND).setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .addAction(android.R.drawable.sym_action_call, actionTitle, callDevicePIntent).build();
        NotificationManager notifMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        notifMgr.notify(0, noti);
    }
}

/*
 * Shows an alert screen saying a request did not complete. onCreate wakes and unlocks the device,
 * then fills in the message. On a first launch it also plays a warning beep at full music volume
 * and vibrates. The music volume raised in playAlarmSound is saved in currentVolLevel and put back
 * in onStop, which also releases the bright wake lock. The screen wake lock and the disabled
 * keyguard are undone only in onDestroy.
 */
package lt.jalvabex.igsmalarm.screens;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.utils.DeviceUtils;
import lt.jalvabex.igsmalarm.utils.L;

public class RNCActivity extends Activity {

    private static final String TAG = RNCActivity.class.getSimpleName();

    // muzika; -1 kol garsas nebuvo pakeistas
    private int currentVolLevel = -1;

    // wake lock
    private PowerManager.WakeLock wakeLock;
    // The wake lock of wakeUpScreen, held until onDestroy.
    private PowerManager.WakeLock screenWakeLock;
    // Disabled in deviceUnlock, re-enabled in onDestroy.
    private KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public void onCreate(Bundle savedInstanceState) {

	super.onCreate(savedInstanceState);

	// deviceUnlock runs before the layout is set, so the screen is lit and unlocked before the
	// alert is drawn; it also assigns keyguardLock, which onDestroy calls without a null check.
	deviceUnlock();

	L.d(TAG, "onCreate()");
	setContentView(R.layout.activity_request_not_completed);
	final String messageTitle = getResources().getString(
		R.string.sms_send_error_title);
	// The fixed value 120 is formatted into the time-out template, which decides where and how it
	// appears.
	final String messageText = String.format(getResources().getString(
		R.string.sms_send_error_time_out),
		120);
	setTitle(messageTitle);

	TextView textView = (TextView) findViewById(R.id.rncMessage);
	textView.setText(messageText);

	// jei sena versija nustatom teksto spalva juodas
	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	    textView.setTextColor(getResources().getColor(R.color.black));
	}

	// prideda kad nuo ekrano bloginimo
	screenWakeLock = DeviceUtils.wakeUpScreen(this);

	// savedInstanceState is null only on a fresh creation, so recreating the activity (for example
	// on a configuration change) does not replay the beep and vibration.
	if (savedInstanceState == null) {
	    playAlarmSound();
	    // vibruoja
	    vibrate();
	}

    }

    @Override
    protected void onStop() {
	super.onStop();
	// Releasing the bright wake lock here lets the screen turn off once the alert is hidden, while
	// the keyguard stays disabled until onDestroy.
	deviceLockRelease();
	// grazina muzikos bei pan. volume lygi atgal
	if (currentVolLevel != -1) {
	    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolLevel,
		    AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}
	// kildo jeigu siuo metu rodomas
	SmsProcessingDialog.stopAndClose();
    }

    @Override
    protected void onDestroy() {
	if (screenWakeLock.isHeld()) {
	    screenWakeLock.release();
	}
	keyguardLock.reenableKeyguard();
	super.onDestroy();
    }

    public void onClickClose(View v) {
	finish();
    }

    // Sound
    private void playAlarmSound() {
	L.d(TAG, "playAlarmSound()");

	AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	// The old level must be read before raising the stream to its maximum, because onStop restores
	// exactly this value.
	currentVolLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	int maxVolumeMusic = audioManager
		.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
		maxVolumeMusic, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

	MediaPlayer mediaPlayer;
	mediaPlayer = MediaPlayer.create(this, R.raw.beep_warning);
	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	mediaPlayer.setLooping(false);
	// No field keeps the player, so the completion listener is what releases it after its single
	// non-looping play.
	mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	    @Override
	    public void onCompletion(MediaPlayer mp) {
		mp.release();
	    }
	});
	mediaPlayer.start();
    }

    // Vibration
    private void vibrate() {
	Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	// A single 1000 ms vibration.
	vibrator.vibrate(1000L);
    }

    private void deviceUnlock() {
	L.d(TAG, "deviceUnlock()");
	KeyguardManager km;

	PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

	keyguardLock = km.newKeyguardLock("INFO");
	wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
		| PowerManager.FULL_WAKE_LOCK
		| PowerManager.ACQUIRE_CAUSES_WAKEUP
		| PowerManager.ON_AFTER_RELEASE, "INFO");
	// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE keeps it on
	// briefly after onStop releases the lock.
	wakeLock.acquire();
	keyguardLock.disableKeyguard();
    }

    private void deviceLockRelease() {
	L.d(TAG, "deviceLockRelease()");
	// onStop can run more than once per instance (after a restart), and releasing a wake lock that
	// is no longer held throws, hence the isHeld check.
	if (wakeLock != null && wakeLock.isHeld()) {
	    wakeLock.release();
	}
    }
}

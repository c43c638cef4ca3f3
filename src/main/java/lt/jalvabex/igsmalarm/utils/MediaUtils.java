package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import lt.jalvabex.igsmalarm.R;
import lt.jalvabex.igsmalarm.screens.SettingsActivity;

/** 
 * Media helper class.
 * 
 */
public final class MediaUtils {

	/** String to use for logging. */
	private static final String TAG = MediaUtils.class.getSimpleName();

	/** Clicks still sounding, and the music level from before the first of them. */
	private static int clicksPlaying = 0;
	private static int musicVolLevelBeforeClicks;
	
	/**
	 * Private so the class is only used through its static helpers; a call here logs an error.
	 */
	private MediaUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}
	
	/**
	 * Does nothing unless the click-sound setting is on. The music stream is set to the system
	 * volume before playing and set back when the last sounding click ends.
	 */
	public static void playClickSound(Context context) {
		if (SettingsActivity.getPlayClickSound(context)) {
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			if (clicksPlaying++ == 0) {
				musicVolLevelBeforeClicks = saveCurrentMusicVolLevel(audioManager);
			}
			
			playWav(context, audioManager);
		}
	}

	private static void restoreMusicVolLevel(AudioManager audioManager, int currentMusicVolLevel) {
		// restore volume
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentMusicVolLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
	}

	/**
	 * Returns the music level from before the change so the caller can restore it. The change
	 * itself makes no sound or vibration.
	 */
	private static int saveCurrentMusicVolLevel(AudioManager audioManager) {
		// Save current volume setting
		int currentMusicVolLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		
		// Set music volume to the system volume level
		int currentSystemVolLevel = audioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentSystemVolLevel, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
		return currentMusicVolLevel;
	}
	
	private static void playWav(Context context, final AudioManager audioManager) {
			L.d(TAG, "playWav()");
				MediaPlayer mediaPlayer = MediaPlayer.create(context, R.raw.click_sound);
				   // Uses the music stream so that the volume set just before this call applies.
				   mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				   mediaPlayer.setLooping(false);
				   // Each click makes its own player, so it is released once the sound ends.
				   mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					   public void onCompletion(MediaPlayer mp) {
						   if (--clicksPlaying == 0) {
							   restoreMusicVolLevel(audioManager, musicVolLevelBeforeClicks);
						   }
						   mp.release();
					   }
				   });
				   mediaPlayer.start();	
	}
}

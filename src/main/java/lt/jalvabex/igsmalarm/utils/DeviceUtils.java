/*
 * Static Android helpers that work from the Context, View or Activity passed in and hold no state
 * of their own. They build a text summary of the handset, show or hide the soft keyboard through
 * InputMethodManager, turn the screen on over the lock screen while holding a wake lock, read the
 * orientation and give a short vibration.
 */
package lt.jalvabex.igsmalarm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public final class DeviceUtils {
	@SuppressWarnings("unused")
	private static final String TAG = DeviceUtils.class.getSimpleName();

	private DeviceUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

  public static StringBuilder getDeviceInfo() {
    StringBuilder deviceBuilder = new StringBuilder();
    // Each entry starts with a newline so the result can be appended directly after other report
    // text; OS Version is the numeric SDK level, not the release name.
    deviceBuilder.append("\nDevice Maker=").append(android.os.Build.MANUFACTURER);
    deviceBuilder.append("\nDevice Model=").append(android.os.Build.MODEL);
    deviceBuilder.append("\nOS Version=").append(Build.VERSION.SDK_INT);
    return deviceBuilder;
  }

	/**
	 ***************************************************************************************
	 *
	 * Klaviatūros rodymas ar slėpimas
	 * 
	 ***************************************************************************************/
	public static void toggleKeyboard(Context context) {
		// toggleSoftInput flips the current state, so two calls in a row end where they started.
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		}
	}

	public static void showKeyboard(Context context, View componentInFocus) {
		L.d(TAG, "showKeyboard()");
		if (context != null && componentInFocus != null) {
			InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				// The keyboard is toggled first and then requested for the focused view; the view
				// needs to be able to take input focus for showSoftInput to act on it.
				imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				imm.showSoftInput(componentInFocus, InputMethodManager.SHOW_FORCED);
			}
		}
	}

	public static  void hideKeyboard(Context context, View tokenView) {
		L.d(TAG, "hideKeyboard()");
        // tokenView only supplies the window token, so any view attached to the target window
        // works; a null context or view throws.
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
        	imm.hideSoftInputFromWindow(tokenView.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
	}

    public static void hideKeyboard(Activity activity) {
        L.d(TAG, "hideKeyboard()");
        // Sets the window-level hint to keep the keyboard hidden, then toggles the current
        // keyboard state through the Activity's InputMethodManager.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

	/**
	 * The context must be an Activity, or the cast throws ClassCastException. Returns the acquired
	 * wake lock, which the caller releases when its screen is destroyed.
	 */
	public static PowerManager.WakeLock wakeUpScreen(Context context) {
		L.d(TAG, "wakeUpScreen()");
		((Activity) context).getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
		);
		// The window flags let the screen turn on and show over the keyguard; the FULL_WAKE_LOCK
		// also keeps the screen bright until the returned lock is released.
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		@SuppressWarnings("deprecation")
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Tag");
		wl.acquire();		
		return wl;
	}
	
	public static boolean isPortrait(Context context) {
		return orientationMode(context) == Configuration.ORIENTATION_PORTRAIT;
	}
	
	public static boolean isLandscape(Context context) {
		return orientationMode(context) == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Returns a Configuration.ORIENTATION_* constant; for ORIENTATION_UNDEFINED, both isPortrait
	 * and isLandscape return false.
	 */
	private static int orientationMode(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static void vibrate(Context context) {
		final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// A 100 ms pulse; the app needs the VIBRATE permission.
		vibrator.vibrate(100);
	}
	
}

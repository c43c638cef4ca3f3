/*
 * Wraps android.util.Log and adds the "iGsmAlarm > " prefix to tags. With DEBUG_MODE false, the
 * info and debug methods and the private one-argument e log nothing, while e(tag, msg) always
 * logs.
 */
package lt.jalvabex.igsmalarm.utils;

import android.util.Log;

/** Logging information to Log class */
public final class L {

	/**
	 * A compile-time constant; setting it to true turns on all the gated output.
	 */
	private static final boolean DEBUG_MODE = false;
	private static final String TAG_PREFIX = "iGsmAlarm > "; // It useful to find our logs in LogCat view
	
  private L() {
    L.e("No instances allowed to create outside this class");
  }

	public static void i(String msg) {
		if (DEBUG_MODE) {
			Log.i(TAG_PREFIX, msg);
		} 
	}

	public static void d(String msg) {
		if (DEBUG_MODE) {
			Log.d(TAG_PREFIX, msg);
		}
	}

  private static void e(String msg) {
    if (DEBUG_MODE) {
      Log.e(TAG_PREFIX, msg);
    }
  }

	public static void i(String tag, String msg) {
		if (DEBUG_MODE) {
			// The tag becomes prefix plus caller tag, e.g. "iGsmAlarm > DevicesManager".
			Log.i(TAG_PREFIX + tag, msg);			
		}
	}

	public static void d(String tag, String msg) {
		if (DEBUG_MODE) {
			Log.d(TAG_PREFIX + tag, msg);
		}
	}
	
	/** Messages logged always */
	public static void e(String tag, String msg) {
		Log.e(TAG_PREFIX + tag, msg);
	}

}

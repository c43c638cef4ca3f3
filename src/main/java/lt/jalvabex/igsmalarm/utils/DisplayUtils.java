/*
 * Reads screen density from the Context's DisplayMetrics, logs either a bucket label or the scale
 * factor, and returns the value unchanged.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {
	private static final String TAG = DisplayUtils.class.getSimpleName();

	private DisplayUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	public static int getDensityDpi(Context c) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		// The switch only chooses a log label; any dpi other than the five listed, such as 480,
		// logs DEFAULT but is still returned as is.
		switch (metrics.densityDpi) {
		    case DisplayMetrics.DENSITY_LOW:
		    	L.d(TAG, "Screen densityDpi: LOW");
		    	break;
		    case DisplayMetrics.DENSITY_MEDIUM:
		    	L.d(TAG, "Screen densityDpi: MEDIUM");
		    	break;
		    case DisplayMetrics.DENSITY_TV:
		    	L.d(TAG, "Screen densityDpi: TV");
		    	break;
		    case DisplayMetrics.DENSITY_HIGH:
		    	L.d(TAG, "Screen densityDpi: HIGH");
		    	break;
	        case DisplayMetrics.DENSITY_XHIGH:
	            L.d(TAG, "Screen densityDpi: XHIGH");
	            break;
		    default:
		    	L.d(TAG, "Screen densityDpi: DEFAULT");
		}
		return metrics.densityDpi;
	}
	
	/**
	 * density is the scale relative to 160 dpi, e.g. 2.0 on a 320 dpi screen, so 10 dp is 20 px.
	 */
	public static float getDensity(Context c) {
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		L.d(TAG, "Screen density: " + metrics.density);
		return metrics.density;
	}

}

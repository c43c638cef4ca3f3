/*
 * Reads typed values from a Bundle, logging instead of throwing when the bundle is null, the key
 * is missing or the value has another type.
 */
package lt.jalvabex.igsmalarm.utils;

import android.os.Bundle;

public class BundleUtils {
	private static final String TAG = BundleUtils.class.getSimpleName();

	private BundleUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	private static Object getObject(Bundle bundle, String KEY) {
		Object value = null;
	
		if (bundle != null) {
			// When the key is absent or maps to null, every key in the bundle is logged, showing
			// what was available.
			if ((value = bundle.get(KEY)) == null) {
				L.e(TAG, "getObject(key: " + KEY + ") value == null");
				
				for (String k : bundle.keySet()) {
					L.d(TAG, "getObject() > keys in bundle:  " + k);
				}
			}
		} else {
			L.e(TAG, "getObject() > bundle == null");
		}

		return value;
	}
	
	public static String getString(Bundle bundle, String KEY) {
		Object value = getObject(bundle, KEY);
		String result = null;
		// An Integer or other non-String value gives null, not its text.
		if (value instanceof String) {
			result = (String) value;
		} else {
			L.e(TAG, "getString(key: " + KEY + ") Can't cast to string.");
		}
		
		return result;
	}
}

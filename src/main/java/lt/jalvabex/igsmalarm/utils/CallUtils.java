/*
 * Starts a phone call to a given number through an ACTION_CALL intent built from a tel: URI.
 */
package lt.jalvabex.igsmalarm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CallUtils {
	private static final String TAG = CallUtils.class.getSimpleName();

	private CallUtils() {
		L.e(TAG, "No instances allowed to create outside this class");
	}

	/**
	 * Places the call at once (ACTION_CALL, needs CALL_PHONE); the dialer is not shown first.
	 * From a context that is not an Activity, for example a widget tap, the call screen opens in
	 * a new task.
	 */
	public static void call(Context context, String phoneNumber) {
		L.d(TAG, "call(phoneNumber: " + phoneNumber + ")");
		// fromParts encodes the number, so characters such as '#' stay part of it.
		Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", phoneNumber, null));
		// Android throws when an activity is started from a non-Activity context without
		// FLAG_ACTIVITY_NEW_TASK.
		if (!(context instanceof Activity)) {
			callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(callIntent);
	}
}

/*
 * Reads one column from the first row at the content URI carried by an Intent's data.
 */
package lt.jalvabex.igsmalarm.utils;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;

public class ContactsUtils {
	private static final String TAG = ContactsUtils.class.getSimpleName();

	public static String parseContactInfo (ContentResolver cr, Intent data, String key) {
	
		String rez = "";
		Cursor cursor = null;
	
		// Any failure, such as a null Intent, no cursor or an empty result, is logged and gives
		// "". A present but null column value gives null, and the cursor is always closed.
		try {
	
			cursor = cr.query(data.getData(), new String[] { key }, null, null, null);
			cursor.moveToFirst();
	
			int column = cursor.getColumnIndex(key);
			rez = cursor.getString(column);

		} catch (Exception e) {
			L.e(TAG, "Error on getting contact info");
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	
		return rez;
	}

}

/*
 * Helpers that drive the app the way the system does in Robolectric tests. They launch
 * MainActivity and follow the screen it starts, and they store devices and the password lock as
 * the app's screens store them. They also deliver incoming SMS as hand-built 3GPP pdus and answer
 * the contact picker through a stub contacts provider. Most helpers call idle() so work posted to
 * the main looper has run before the caller asserts.
 */
package lt.jalvabex.igsmalarm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.domain.GsmAlarmDevice;
import lt.jalvabex.igsmalarm.domain.enums.DeviceModel;
import lt.jalvabex.igsmalarm.domain.enums.DeviceWorkingMode;
import lt.jalvabex.igsmalarm.receivers.IncomingSmsReceiver;
import lt.jalvabex.igsmalarm.screens.ControllersActivity_;
import lt.jalvabex.igsmalarm.screens.MainActivity;
import lt.jalvabex.igsmalarm.utils.DeviceConfig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: the app's start as the launcher does it, devices as the config screen saves them,
 * incoming SMS as the system delivers them, and the SMS the app sent.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static Context context() {
        // The application that Robolectric created for the current test.
        return RuntimeEnvironment.getApplication();
    }

    /** A saved device, written as DeviceConfigActivity.saveChanges writes it. */
    public static int addDevice(String name, String phone, DeviceModel model, DeviceWorkingMode mode) {
        Context context = context();
        int deviceId = DeviceConfig.create(context);
        DeviceConfig.setName(context, deviceId, name);
        DeviceConfig.setModel(context, deviceId, model);
        DeviceConfig.setWorkingMode(context, deviceId, mode);
        DeviceConfig.setPhoneNumber(context, deviceId, phone);
        DeviceConfig.setIsSaved(context, deviceId, true);
        // Besides the DeviceConfig settings, the phone number is also set on the device's database
        // row, fetched by the same id, so lookups through the database by number find it.
        DeviceConfig.initRefreshActionCfg(context, deviceId, model);
        GsmAlarmDevice device = DB.instance(context).getDevicesReDao().queryForId(deviceId);
        device.setPhoneNumber(phone);
        DB.instance(context).getDevicesReDao().update(device);
        return deviceId;
    }

    /** The app password and the given lock switches, as the settings screen stores them. */
    public static void setPasswordLock(String password, int... lockKeyResIds) {
        Context context = context();
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(context.getString(R.string.KEY_APP_PASSWORD), password);
        // Each resource id names a preference key that is switched on.
        for (int lockKeyResId : lockKeyResIds) {
            editor.putBoolean(context.getString(lockKeyResId), true);
        }
        // commit writes at once, so the values are in place before the next activity is built.
        editor.commit();
    }

    /** Launcher start: MainActivity, then the screen it starts. */
    public static ActivityController<ControllersActivity_> startApp() {
        return startApp(new Intent(context(), MainActivity.class));
    }

    public static ActivityController<ControllersActivity_> startApp(Intent mainIntent) {
        // setup() takes MainActivity through create, start and resume. The assertion then requires
        // that it started the controllers screen directly.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ControllersActivity_.class.getName(), next.getComponent().getClassName());
        // The controllers screen is built from the recorded intent, so any extras MainActivity
        // added carry over.
        ActivityController<ControllersActivity_> controller = Robolectric.buildActivity(ControllersActivity_.class, next).setup();
        idle();
        return controller;
    }

    /** Starts the activity that the given one started last, as the system would. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, next).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs every task already queued on the main looper, posted fragment transactions
        // included.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Delivers an SMS to the app's receiver as the system does, with 3GPP DELIVER pdus. */
    public static void receiveSms(String from, String text) {
        // Text is split into parts of at most 67 characters, whose UCS-2 body of up to 134 bytes
        // fits one pdu. For example, 140 characters give 3 parts: 0-67, 67-134 and 134-140. Empty
        // text gives 0 parts, but one pdu with an empty body is still sent.
        int parts = (text.length() + 66) / 67;
        Object[] pdus = new Object[Math.max(parts, 1)];
        for (int i = 0; i < pdus.length; i++) {
            // The parts carry no concatenation header; they are separate pdus in the same intent.
            pdus[i] = deliverPdu(from, text.substring(i * 67, Math.min(text.length(), (i + 1) * 67)));
        }
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        intent.putExtra("pdus", pdus);
        intent.putExtra("format", "3gpp");
        new IncomingSmsReceiver().onReceive(context(), intent);
        idle();
    }

    private static byte[] deliverPdu(String from, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC
        pdu.write(0x04); // SMS-DELIVER
        String digits = from.startsWith("+") ? from.substring(1) : from;
        // The address length counts digits, not bytes.
        pdu.write(digits.length());
        // Type 0x91 marks an international number, written without its '+'; 0x81 marks an
        // unknown-type number.
        pdu.write(from.startsWith("+") ? 0x91 : 0x81);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            // Digits are packed two per byte with each pair swapped, and an odd count is padded
            // with F. For example, "123" becomes "123F" and then the bytes 0x21 and 0xF3. The
            // sender must therefore hold only digits after an optional '+'.
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        byte[] timestamp = {0x62, 0x21, 0x61, 0x12, 0x00, 0x00, 0x00};
        pdu.write(timestamp, 0, timestamp.length);
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user data length is in bytes, and write(int) keeps only the low byte, so
        // one body must stay within 255 bytes.
        pdu.write(body.length);
        pdu.write(body, 0, body.length);
        return pdu.toByteArray();
    }

    public static ShadowSmsManager smsManager() {
        // The shadow of the default SmsManager records the texts the app sends.
        return shadowOf(SmsManager.getDefault());
    }

    /** The last SMS the app sent, as "number: text". */
    public static String lastSentSms() {
        ShadowSmsManager.TextSmsParams params = smsManager().getLastSentTextMessageParams();
        // Returns null when the app has sent nothing.
        return params == null ? null : params.getDestinationAddress() + ": " + params.getText();
    }

    // --- device options, settings, help and about ---

    /** Answers the contact picker the activity opened last with one phone row, as the system does. */
    public static void pickContact(Activity activity, String name, String phone) {
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The last activity started for a result must be a pick request.
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Registers the stub under the contacts authority, so the app's query of the picked uri
        // reaches it and gets this row.
        Robolectric.buildContentProvider(ContactsProvider.class).create(ContactsContract.AUTHORITY).get().row = new Object[]{name, phone};
        // The id is not read: query returns the single row for any uri.
        Uri contact = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(contact));
        idle();
    }

    /** The contacts provider of the phone, holding one picked phone row. */
    public static class ContactsProvider extends android.content.ContentProvider {
        /**
         * Name then phone, in the order of the cursor's columns.
         */
        Object[] row;

        @Override
        public android.database.Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Projection, selection and sort order are ignored; the cursor always has these two
            // columns.
            android.database.MatrixCursor cursor = new android.database.MatrixCursor(new String[]{"display_name", "data1"});
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The dialog of the dialog fragment shown under the given tag. */
    public static android.app.Dialog dialog(android.support.v4.app.FragmentActivity activity, String tag) {
        // Pending fragment transactions are run first, so a dialog shown just before is already
        // added.
        idle();
        return ((android.support.v4.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The first view of the given type in the tree, depth first. */
    public static <T extends android.view.View> T find(android.view.View root, Class<T> type) {
        // Pre-order search: the root itself is checked before its children.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package lt.jalvabex.igsmalarm;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.dialogs.EnterPasswordDialog;
import lt.jalvabex.igsmalarm.receivers.IncomingCallReceiver;
import lt.jalvabex.igsmalarm.screens.AlarmActivity;
import lt.jalvabex.igsmalarm.screens.TempChartActivity;
import lt.jalvabex.igsmalarm.services.ControllerActionsPerformer;

/**
 * Base of the app's tests. Robolectric gives each test a new application and new files, but the
 * app's static state lives on in the test JVM, so it is cleared after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** The app's language setting changes the JVM's default locale (SettingsActivity.changeLocale). */
    private static final Locale START_LOCALE = Locale.getDefault();

    @After
    public void clearAppStatics() throws Exception {
        DB db = (DB) clear(DB.class, "dbInstance");
        if (db != null) {
            db.close();
        }
        clear(IncomingCallReceiver.class, "telephonyManager");
        resetCallListener();
        AlarmActivity.isActivityActive = false;
        clear(TempChartActivity.class, "progressDialog");
        ControllerActionsPerformer.interruptSecurityStatusRequest = false;
        clear(EnterPasswordDialog.class, "activityIntent");
        Locale.setDefault(START_LOCALE);
    }

    /**
     * The receiver's one call listener keeps the call in progress in its fields. Fields that
     * Robolectric's instrumentation adds ("__robo...") stay.
     */
    private static void resetCallListener() throws Exception {
        Field shared = IncomingCallReceiver.class.getDeclaredField("phoneStateChangeListener");
        shared.setAccessible(true);
        Object listener = shared.get(null);
        for (Field field : listener.getClass().getDeclaredFields()) {
            if (!Modifier.isFinal(field.getModifiers()) && !field.getName().startsWith("__")) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                field.set(listener, type == long.class ? (Object) 0L : type == boolean.class ? (Object) false : null);
            }
        }
    }

    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}

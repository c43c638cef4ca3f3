/*
 * Base for Robolectric tests that resets the app's static singletons, call listener, locale and
 * background threads after every test. It does this by writing null or default values into private
 * static fields looked up by name. If one of these fields is renamed, getDeclaredField throws
 * NoSuchFieldException and fails the teardown. Threads are stopped last: stop flags and counters
 * are set first, and the status-request flag is cleared again at the end.
 */
package lt.jalvabex.igsmalarm;

import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import lt.jalvabex.igsmalarm.db.DB;
import lt.jalvabex.igsmalarm.dialogs.SmsProcessingDialog;
import lt.jalvabex.igsmalarm.receivers.IncomingCallReceiver;
import lt.jalvabex.igsmalarm.screens.AlarmActivity;
import lt.jalvabex.igsmalarm.screens.TempChartActivity;
import lt.jalvabex.igsmalarm.services.ControllerActionsPerformer;
import lt.jalvabex.igsmalarm.tasks.RNCTask;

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
        // clear returns the previous instance, which is closed only when a test created one.
        DB db = (DB) clear(DB.class, "dbInstance");
        if (db != null) {
            db.close();
        }
        clear(IncomingCallReceiver.class, "telephonyManager");
        resetCallListener();
        AlarmActivity.isActivityActive = false;
        clear(TempChartActivity.class, "progressDialog");
        // Clearing the broadcast manager singleton also drops receivers that a test registered,
        // such as the import listener in TempDataImportTest.
        clear(LocalBroadcastManager.class, "mInstance");
        // Restores the locale captured when this class was loaded.
        Locale.setDefault(START_LOCALE);
        stopAppThreads();
    }

    /**
     * Ends the threads the app sleeps in (waiting-dialog timer, RNCTask, delayed status requests),
     * so none of them counts, times out or sends in a later test. Their own stop flags end them at
     * the next interrupted sleep. The 10 s controller-status thread has no flag and is not awaited.
     */
    private static void stopAppThreads() throws Exception {
        ControllerActionsPerformer.interruptSecurityStatusRequest = true;
        RNCTask.stop();
        SmsProcessingDialog.stopAndClose();
        Field second = SmsProcessingDialog.class.getDeclaredField("currentSecond");
        second.setAccessible(true);
        second.set(null, SmsProcessingDialog.repeatCount);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Each matching thread gets up to 50 rounds of interrupt plus a 20 ms join, about one
            // second at most. The loop stops early once its stack no longer holds app frames. The
            // current thread is skipped because it runs this class, which lives in the app's
            // package.
            for (int i = 0; i < 50 && thread != Thread.currentThread() && runsAppCode(thread); i++) {
                thread.interrupt();
                thread.join(20);
            }
        }
        // The instances are cleared only after their threads were asked to stop.
        clear(SmsProcessingDialog.class, "instance");
        clear(RNCTask.class, "instance");
        // Cleared again so the next test's delayed status requests are not cut short.
        ControllerActionsPerformer.interruptSecurityStatusRequest = false;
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
            // Final fields cannot be set this way and are skipped.
            if (!Modifier.isFinal(field.getModifiers()) && !field.getName().startsWith("__")) {
                field.setAccessible(true);
                Class<?> type = field.getType();
                // Only long and boolean fields get primitive defaults; every other field is set to
                // null.
                field.set(listener, type == long.class ? (Object) 0L : type == boolean.class ? (Object) false : null);
            }
        }
    }

    /**
     * A thread counts as app code when any frame on its stack has a class in the app's package,
     * test classes included.
     */
    private static boolean runsAppCode(Thread thread) {
        for (StackTraceElement frame : thread.getStackTrace()) {
            if (frame.getClassName().startsWith("lt.jalvabex.igsmalarm.")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Static fields only, since null is passed as the instance. The old value is returned before
     * the field is set to null.
     */
    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}

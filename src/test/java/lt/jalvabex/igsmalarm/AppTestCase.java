package lt.jalvabex.igsmalarm;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import lt.jalvabex.igsmalarm.db.DB;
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

    @After
    public void clearAppStatics() throws Exception {
        DB db = (DB) clear(DB.class, "dbInstance");
        if (db != null) {
            db.close();
        }
        clear(IncomingCallReceiver.class, "telephonyManager");
        AlarmActivity.isActivityActive = false;
        clear(TempChartActivity.class, "progressDialog");
        ControllerActionsPerformer.interruptSecurityStatusRequest = false;
    }

    private static Object clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}

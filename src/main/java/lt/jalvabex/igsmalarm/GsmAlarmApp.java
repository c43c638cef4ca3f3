package lt.jalvabex.igsmalarm;

import android.app.Application;
import android.content.Context;

import lt.jalvabex.igsmalarm.db.InitData;
import lt.jalvabex.igsmalarm.utils.L;

/**
 * The application class (manifest android:name). It keeps the application context for code that
 * has no context of its own, and seeds the SMS command table on start.
 */
public class GsmAlarmApp extends Application {

    private static final String TAG = GsmAlarmApp.class.getSimpleName();

    /**
     * Set once in onCreate, before any component of the app runs.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        L.d(TAG, "onCreate()");
        context = this;
        // Stores the default language and fills the SMS command table when its version is not
        // current.
        new InitData(this);
    }

    public static Context getContext() {
        return context;
    }
}

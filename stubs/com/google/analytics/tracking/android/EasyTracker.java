// Stand-in for the Google Analytics v2 tracking library, which no package registry serves: only the
// members this app calls. Nothing is sent anywhere.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static EasyTracker instance;

    private Context context;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public void setContext(Context context) {
        // The application context, so that the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Empty here; the real library starts a session and reports this activity's screen.
     */
    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}

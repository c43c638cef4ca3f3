// Stand-in for the Google Analytics v2 tracking library, which no package registry serves: only the
// members this app calls. Nothing is sent anywhere.
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static GAServiceManager instance;

    private int dispatchPeriod;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
        dispatchPeriod = seconds;
    }

    /**
     * Empty here; the real library sends queued hits right away.
     */
    public void dispatch() {
    }
}

// Stand-in for the Google Analytics v2 tracking library, which no package registry serves: only the
// members this app calls. Nothing is sent anywhere.
package com.google.analytics.tracking.android;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendView(String screenName) {
    }
}

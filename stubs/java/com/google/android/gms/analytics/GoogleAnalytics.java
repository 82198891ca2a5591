/*
 * Stand-in for Google Analytics (play-services-analytics), which the registry serves without its
 * implementation. It lets the app's code run here: trackers are made and take what they are sent;
 * nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** A tracker for the configuration in the given xml resource. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

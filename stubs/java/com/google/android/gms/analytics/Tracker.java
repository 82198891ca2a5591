/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): it keeps the screen name and the
 * last hit it was sent instead of sending them.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private String screenName;
    private Map<String, String> lastHit;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        lastHit = new HashMap<>(hit);
        lastHit.put("&cd", screenName);
    }

    public Map<String, String> getLastHit() {
        return lastHit;
    }
}

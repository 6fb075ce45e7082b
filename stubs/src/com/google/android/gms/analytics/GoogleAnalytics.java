/*
 * Stand-in for the analytics service's entry point (an analytics service is not rebuilt; the library is
 * not served): it hands out trackers and keeps, in memory, the hits they send, so nothing leaves
 * the device.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;
    final List<Map<String, String>> hits = new ArrayList<>();
    private final Logger mLogger = new Logger();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    public void reportActivityStart(Activity activity) {
    }

    /** The hits the trackers have sent, oldest first. */
    public List<Map<String, String>> getSentHits() {
        return hits;
    }

    public static class Logger {
        private int mLevel;

        public void setLogLevel(int level) {
            mLevel = level;
        }
    }
}

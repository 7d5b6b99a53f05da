// Stand-in for Google Analytics v4 (vendor service not to be had here): hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final List<Tracker> trackers = new ArrayList<>();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    /**
     * configResId is ignored; the real one reads tracker settings from it.
     */
    public synchronized Tracker newTracker(int configResId) {
        Tracker tracker = new Tracker();
        trackers.add(tracker);
        return tracker;
    }

    /** The hits the trackers made here were sent, as analytics would receive them (a test reads them). */
    public synchronized List<Map<String, String>> sentHits() {
        List<Map<String, String>> hits = new ArrayList<>();
        for (Tracker t : trackers) hits.addAll(t.hits);
        return hits;
    }
}

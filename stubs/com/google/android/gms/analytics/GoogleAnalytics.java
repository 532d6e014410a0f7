// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics), which is not served and
// whose backend is retired: hands out a Tracker that records nothing.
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

    /**
     * configResId is ignored, unlike the library, which loads tracker settings from it.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

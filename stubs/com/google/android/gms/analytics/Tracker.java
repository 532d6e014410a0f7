// Stand-in for the Google Analytics tracker (play-services-analytics, not served): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    public void setScreenName(String screenName) {
    }

    /**
     * Drops every hit, unlike the library.
     */
    public void send(Map<String, String> params) {
    }
}

// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker (Google Maven only, not
// served): keeps the screen name and logs each hit locally; nothing is sent anywhere.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.d("GoogleAnalytics", "hit " + hit);
    }
}

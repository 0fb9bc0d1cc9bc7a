// Stand-in for Google Analytics v4's Tracker: sends nothing anywhere; keeps the last screen name and the last hit
// (with the screen name under "&cd", as the real tracker adds it) so they can be read.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    public volatile String lastScreenName;
    public volatile Map<String, String> lastHit;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        lastScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (lastScreenName != null) {
            copy.put("&cd", lastScreenName);
        }
        lastHit = copy;
    }
}

// Stand-in for Google Analytics v4's HitBuilders: builds the hit maps (GA parameter names: "&t" hit type, "&ec"
// category, "&ea" action, "&el" label) that the Tracker stand-in keeps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = new HashMap<>();

        public EventBuilder() {
            mHit.put("&t", "event");
        }

        public EventBuilder(String category, String action) {
            this();
            setCategory(category);
            setAction(action);
        }

        public EventBuilder setCategory(String category) {
            mHit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mHit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mHit.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mHit);
        }
    }
}

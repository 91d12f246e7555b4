/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders, not the real library (see
 * GoogleAnalytics). Builds the hit parameter map with the Measurement Protocol keys.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder(String category, String action) {
            mParams.put("&t", "event");
            mParams.put("&ec", category);
            mParams.put("&ea", action);
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}

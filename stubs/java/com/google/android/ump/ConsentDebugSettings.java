// Stand-in for Google's User Messaging Platform ConsentDebugSettings (com.google.android.ump), which no registry here serves.
// Written from its caller in this project (app/consent/ConsentHelper.kt), not from the maker's code.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** Debug settings for a consent request: the geography to act as, and the test devices. */
public final class ConsentDebugSettings {

    /** Geographies a debug request can act as. */
    public interface DebugGeography {
        /**
         * Only the EEA value exists here; UMP's DebugGeography also defines
         * DEBUG_GEOGRAPHY_DISABLED (0) and other geographies, and a Builder without
         * setDebugGeography keeps 0.
         */
        int DEBUG_GEOGRAPHY_EEA = 1;
    }

    final int debugGeography;
    final List<String> testDeviceHashedIds;

    private ConsentDebugSettings(Builder builder) {
        debugGeography = builder.debugGeography;
        testDeviceHashedIds = new ArrayList<>(builder.testDeviceHashedIds);
    }

    /** Builds [ConsentDebugSettings]. */
    public static final class Builder {
        private int debugGeography;
        private final List<String> testDeviceHashedIds = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int debugGeography) {
            this.debugGeography = debugGeography;
            return this;
        }

        public Builder addTestDeviceHashedId(String hashedId) {
            testDeviceHashedIds.add(hashedId);
            return this;
        }

        public ConsentDebugSettings build() {
            return new ConsentDebugSettings(this);
        }
    }
}

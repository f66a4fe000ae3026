// Stand-in for Meta Audience Network's AdSettings (com.facebook.ads): no served audience-network-sdk has
// setDataProcessingOptions. Written from its caller in this project (ad/loader/ConsentSettingCallback.kt), not from the maker's code.
package com.facebook.ads;

/** Audience Network settings; keeps the data processing options it is given. */
public final class AdSettings {

    private static volatile String[] dataProcessingOptions = new String[0];

    private AdSettings() {
    }

    public static void setDataProcessingOptions(String[] options) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
    }
}

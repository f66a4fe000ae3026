/*
 * Maps each SdkInitState ordinal to a case number (NONE 1, FAIL 2, SUCCESS 3) through stateIndex,
 * used by switches on that enum.
 */
package ad.loader;

import com.example.ad_lib.sdk.enums.SdkInitState;

/**
 * Switch map for SdkInitState values.
 */
public abstract class SdkInitStateMap {
    public static final int[] stateIndex;

    static {
        // Any constant not listed below stays 0.
        int[] map = new int[SdkInitState.values().length];
        // Each lookup is guarded so a constant absent at run time leaves its slot 0 instead of
        // aborting initialization.
        try {
            map[SdkInitState.NONE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SdkInitState.FAIL.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SdkInitState.SUCCESS.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        stateIndex = map;
    }
}

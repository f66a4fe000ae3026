/*
 * Maps each SkuProductType ordinal to a case number (CONSUMABLE 1, NON_CONSUMABLE 2, SUBSCRIPTION
 * 3) for switch statements over that enum.
 */
package app.billing;

import com.example.ad_lib.sdk.enums.SkuProductType;

/** Switch map for SkuProductType values. */
public abstract class SkuTypeSwitch {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // One slot per loaded constant, defaulting to 0.
        int[] map = new int[SkuProductType.values().length];
        // Each assignment is guarded, so a constant absent at run time leaves its slot 0 rather
        // than aborting class initialization.
        try {
            map[SkuProductType.CONSUMABLE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SkuProductType.NON_CONSUMABLE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[SkuProductType.SUBSCRIPTION.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$0 = map;
    }
}

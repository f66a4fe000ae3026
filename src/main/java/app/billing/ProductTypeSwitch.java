/*
 * Maps each ProductType ordinal to a case number (INAPP 1, SUBS 2, COMBINED 3) for switch
 * statements over that enum.
 */
package app.billing;

import com.example.ad_lib.sdk.enums.ProductType;

/** Switch map for ProductType values. */
public abstract class ProductTypeSwitch {
    public static final int[] $EnumSwitchMapping$0;

    static {
        // Sized by the loaded enum; unlisted constants keep 0.
        int[] map = new int[ProductType.values().length];
        // NoSuchFieldError is caught so a missing constant leaves its slot 0 instead of failing
        // initialization.
        try {
            map[ProductType.INAPP.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[ProductType.SUBS.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            map[ProductType.COMBINED.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        $EnumSwitchMapping$0 = map;
    }
}

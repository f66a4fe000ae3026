/*
 * Holds five string constants, each produced by StringDecoder.decode during class initialization;
 * the first three are set where declared, the last two in the static block, which then creates the
 * shared INSTANCE.
 */
package ad.loader;

import strings.StringDecoder;

/**
 * Static strings used by AdManager.
 */
public final class AdStrings {
    /**
     * Assigned last in the static block, after every constant is set.
     */
    public static final AdStrings INSTANCE;

    public static final String firstValue = StringDecoder.decode("", "");
    public static final String secondValue = StringDecoder.decode("", "");
    public static final String thirdValue = StringDecoder.decode("", "");
    public static final String fourthValue;
    public static final String fifthValue;

    static {
        StringDecoder.decode("", "");
        fourthValue = StringDecoder.decode("", "");
        fifthValue = StringDecoder.decode("", "");
        INSTANCE = new AdStrings();
    }
}

package app.init;

import strings.StringDecoder;

/**
 * Runs the string decoder once when the class is initialized; the results are not kept.
 */
public final class StringTable {

    public static final StringTable INSTANCE;

    static {
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        StringDecoder.decode("", "");
        INSTANCE = new StringTable();
    }
}

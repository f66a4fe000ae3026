/*
 * Holds five string constants, each decoded once when the class is initialized, plus a singleton
 * instance; nothing else is done with them here.
 */
package app.config;

import strings.StringDecoder;

// 字符串常量类
public final class Constants {

    public static final Constants INSTANCE;

    public static final String key1 = StringDecoder.decode("", "");

    public static final String key2 = StringDecoder.decode("", "");

    public static final String key3 = StringDecoder.decode("", "");

    public static final String key4 = StringDecoder.decode("", "");

    public static final String key5 = StringDecoder.decode("", "");

    static {
        INSTANCE = new Constants();
    }
}

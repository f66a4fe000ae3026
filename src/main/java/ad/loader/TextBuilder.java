package ad.loader;

import strings.StringDecoder;

/** Appends a decoded string and a tag, returning the builder's text. */
public abstract class TextBuilder {

    public static String buildString(final String key, final String suffix, final StringBuilder builder, final String tag) {
        return builder.append(StringDecoder.decode(key, suffix)).append(tag).toString();
    }

    /** A decoded prefix, the value, then a decoded suffix. */
    public static String build(final String key, final String salt, final Object value, final String suffixKey, final String suffixSalt) {
        return StringDecoder.decode(key, salt) + value + StringDecoder.decode(suffixKey, suffixSalt);
    }
}

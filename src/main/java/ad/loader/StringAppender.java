package ad.loader;

import strings.StringDecoder;

/** Appends a decoded string and an index to a string builder. */
public abstract class StringAppender {

    public static StringBuilder appendWithIndex(final String key, final String suffix, final StringBuilder builder, final int index) {
        return builder.append(StringDecoder.decode(key, suffix)).append(index);
    }
}

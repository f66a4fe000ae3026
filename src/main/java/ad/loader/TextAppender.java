package ad.loader;

import strings.StringDecoder;

/** Appends a decoded string and a tag to a string builder. */
public abstract class TextAppender {

    public static StringBuilder appendPair(final String key, final String value, final StringBuilder builder, final String tag) {
        return builder.append(StringDecoder.decode(key, value)).append(tag);
    }
}

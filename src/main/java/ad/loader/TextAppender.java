package ad.loader;

import strings.StringDecoder;

/** Appends a decoded string and a tag to a string builder. */
public abstract class TextAppender {

    public static StringBuilder appendPair(final String key, final String value, final StringBuilder builder, final String tag) {
        return builder.append(StringDecoder.decode(key, value)).append(tag);
    }

    /** Same as {@link #appendPair}, under the name most callers use. */
    public static StringBuilder append(final String key, final String value, final StringBuilder builder, final String tag) {
        return appendPair(key, value, builder, tag);
    }

    /** Same as {@link StringAppender#appendWithIndex}: a decoded string and an index. */
    public static StringBuilder appendInt(final String key, final String suffix, final StringBuilder builder, final int index) {
        return StringAppender.appendWithIndex(key, suffix, builder, index);
    }
}

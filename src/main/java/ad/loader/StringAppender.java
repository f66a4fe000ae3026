package ad.loader;

import strings.StringDecoder;

/** Appends a decoded string and an index to a string builder. */
public abstract class StringAppender {

    public static StringBuilder appendWithIndex(final String key, final String suffix, final StringBuilder builder, final int index) {
        return builder.append(StringDecoder.decode(key, suffix)).append(index);
    }

    /** Same as {@link #appendWithIndex}, under the name most callers use. */
    public static StringBuilder append(final String key, final String suffix, final StringBuilder builder, final int index) {
        return appendWithIndex(key, suffix, builder, index);
    }

    /** Same as {@link #appendWithIndex}. */
    public static StringBuilder appendDecoded(final String key, final String suffix, final StringBuilder builder, final int index) {
        return appendWithIndex(key, suffix, builder, index);
    }

    /** Same as {@link TextAppender#appendPair}: a decoded string and a tag. */
    public static StringBuilder append(final String key, final String value, final StringBuilder builder, final String tag) {
        return TextAppender.appendPair(key, value, builder, tag);
    }
}

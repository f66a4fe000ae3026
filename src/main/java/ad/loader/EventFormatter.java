package ad.loader;

/** A decoded prefix, a value and a decoded suffix: the same helper as the five-argument {@link TextBuilder#build}. */
public abstract class EventFormatter {

    public static String format(final String key, final String salt, final Object value, final String suffixKey, final String suffixSalt) {
        return TextBuilder.build(key, salt, value, suffixKey, suffixSalt);
    }
}

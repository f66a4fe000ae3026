package app.init;

import java.util.Comparator;
import java.util.Map;

import kotlin.comparisons.ComparisonsKt;

/**
 * Compares map entries by their keys in ascending order.
 */
public final class KeyComparator implements Comparator<Map.Entry<String, String>> {
    @Override
    public int compare(Map.Entry<String, String> o1, Map.Entry<String, String> o2) {
        return ComparisonsKt.compareValues(o1.getKey(), o2.getKey());
    }
}

package ad.loader;

import java.util.Comparator;

import ads.session.AdSlot;

import kotlin.comparisons.ComparisonsKt;

/**
 * Compares ad slots by readiness in descending order.
 */
public final class RecordComparator implements Comparator<AdSlot> {

    @Override
    public int compare(AdSlot a, AdSlot b) {
        return ComparisonsKt.compareValues(b.isReady(), a.isReady());
    }
}

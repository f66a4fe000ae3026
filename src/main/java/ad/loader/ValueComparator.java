package ad.loader;

import java.util.Comparator;

import ads.session.AdCountdown;
import ads.session.AdSlot;

import kotlin.comparisons.ComparisonsKt;

/**
 * Compares ad slots by the load revenue of their ad, highest first.
 */
public final class ValueComparator implements Comparator<AdSlot> {

    @Override
    public int compare(AdSlot a, AdSlot b) {
        AdCountdown da = a.ad;
        AdCountdown db = b.ad;
        Double pa = da != null ? da.loadRevenue : null;
        Double pb = db != null ? db.loadRevenue : null;
        // Descending: compare b to a
        return ComparisonsKt.compareValues(pb, pa);
    }
}

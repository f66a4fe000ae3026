/*
 * Orders ad slots by the wrapped RecordComparator first and, only on a tie, by their ad's load
 * revenue, highest first.
 */
package ad.loader;

import java.util.Comparator;

import ads.session.AdCountdown;
import ads.session.AdSlot;

import kotlin.comparisons.ComparisonsKt;

public final class ChainedComparator implements Comparator<AdSlot> {

    public final RecordComparator delegate;

    public ChainedComparator(RecordComparator delegate) {
        this.delegate = delegate;
    }

    @Override
    public int compare(AdSlot a, AdSlot b) {
        int result = delegate.compare(a, b);
        if (result != 0) return result;
        // Tie-break: higher load revenue first
        AdCountdown da = a.ad;
        AdCountdown db = b.ad;
        Double pa = da != null ? da.loadRevenue : null;
        Double pb = db != null ? db.loadRevenue : null;
        // Arguments are swapped for descending order, and compareValues ranks null lowest, so a
        // missing ad or revenue sorts last; for example pa 2.0 and pb 1.5 gives -1, putting a
        // first.
        return ComparisonsKt.compareValues(pb, pa);
    }
}

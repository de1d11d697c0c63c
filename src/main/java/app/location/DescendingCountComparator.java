package app.location;

import app.location.cell.CellInfoRecord;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

/**
 * Both arguments must be CellInfoRecord, or the casts throw ClassCastException; the count operands
 * go to compareValues in second-then-first order.
 */
public final class DescendingCountComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return ComparisonsKt.compareValues(((CellInfoRecord) second).count, ((CellInfoRecord) first).count);
    }
}

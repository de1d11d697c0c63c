package app.location;

import app.location.cell.CellInfoRecord;

import c.c.a.b.a;

import java.util.Comparator;

/**
 * Both arguments must be CellInfoRecord, or the casts throw ClassCastException; the count operands
 * go to a.n in second-then-first order.
 */
public final class DescendingCountComparator<T> implements Comparator<T> {
    @Override
    public final int compare(T first, T second) {
        return a.n(((CellInfoRecord) second).count, ((CellInfoRecord) first).count);
    }
}

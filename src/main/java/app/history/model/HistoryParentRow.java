/*
 * Immutable value holding one parent history row: a rowId, a tag, a fromTime and toTime pair, and
 * a count, all fixed at construction. equals and hashCode cover all five fields, and a null tag
 * matches only another null tag and hashes to 0.
 */
package app.history.model;

public final class HistoryParentRow {
    public final int rowId;
    public final String tag;
    public final long fromTime;
    public final long toTime;
    public final int count;

    public HistoryParentRow(int rowId, String tag, long fromTime, long toTime, int count) {
        this.rowId = rowId;
        this.tag = tag;
        this.fromTime = fromTime;
        this.toTime = toTime;
        this.count = count;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof HistoryParentRow))
            return false;
        HistoryParentRow other = (HistoryParentRow) o;
        return rowId == other.rowId && (tag == null ? other.tag == null : tag.equals(other.tag))
                && fromTime == other.fromTime && toTime == other.toTime && count == other.count;
    }

    @Override
    public int hashCode() {
        int result = rowId;
        result = result * 31 + (tag != null ? tag.hashCode() : 0);
        // Each long folds its high half into its low half before the cast, so times that differ
        // only above bit 31 still change the hash.
        result = result * 31 + (int) (fromTime ^ fromTime >>> 32);
        result = result * 31 + (int) (toTime ^ toTime >>> 32);
        return result * 31 + count;
    }

    @Override
    public String toString() {
        return new StringBuilder("HistoryParentRow(_id=").append(rowId).append(", tag=").append(tag)
                .append(", ftime=").append(fromTime).append(", ttime=").append(toTime).append(", cnt=")
                .append(count).append(")").toString();
    }
}

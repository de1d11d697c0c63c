/*
 * Holds one child history row in mutable public fields and carries it across an Android Parcel:
 * writeToParcel writes the fields in a fixed order, and RowCreator reads them back in that same
 * order into a placeholder row. equals and hashCode compare the seven constructor fields by value,
 * and compare doubles by their bits.
 */
package app.history.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class HistoryChildRow implements Parcelable {
    public int rowId;
    public long time;
    public int lookupDone;
    public double lati;
    public double longi;
    public double radius;
    public Long toTime;
    public boolean active;

    public HistoryChildRow(int rowId, long time, int lookupDone, double lati, double longi, double radius, Long toTime) {
        this.rowId = rowId;
        this.time = time;
        this.lookupDone = lookupDone;
        this.lati = lati;
        this.longi = longi;
        this.radius = radius;
        this.toTime = toTime;
        // The constructor takes no flag for active, so every constructed row starts active.
        active = true;
    }

    public static final RowCreator CREATOR = new RowCreator();

    public static final class RowCreator implements Parcelable.Creator<HistoryChildRow> {
        @Override
        public HistoryChildRow createFromParcel(Parcel in) {
            // These are placeholder values; all are overwritten below except toTime, which stays
            // null unless the branch sets it.
            HistoryChildRow row = new HistoryChildRow(0, 0L, 0, 0.0, 0.0, 0.0, null);
            row.rowId = in.readInt();
            row.time = in.readLong();
            row.lookupDone = in.readInt();
            row.lati = in.readDouble();
            row.longi = in.readDouble();
            row.radius = in.readDouble();
            // 0 stands for a missing end time
            long storedToTime = in.readLong();
            if (storedToTime != 0L)
                row.toTime = storedToTime;
            // Any nonzero byte counts as active, which matches the 1 or 0 that writeToParcel
            // writes.
            row.active = in.readByte() != 0;
            return row;
        }

        @Override
        public HistoryChildRow[] newArray(int size) {
            return new HistoryChildRow[size];
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof HistoryChildRow))
            return false;
        HistoryChildRow other = (HistoryChildRow) o;
        // active is left out, so rows that differ only in active are equal; Double.compare makes
        // NaN equal to NaN and makes 0.0 differ from -0.0.
        return rowId == other.rowId && time == other.time && lookupDone == other.lookupDone
                && Double.compare(lati, other.lati) == 0 && Double.compare(longi, other.longi) == 0
                && Double.compare(radius, other.radius) == 0
                && (toTime == null ? other.toTime == null : toTime.equals(other.toTime));
    }

    @Override
    public int hashCode() {
        int result = rowId;
        // Longs fold their high 32 bits into the low ones before the int cast, as Long.hashCode
        // does.
        result = result * 31 + (int) (time ^ time >>> 32);
        result = result * 31 + lookupDone;
        long latiBits = Double.doubleToLongBits(lati);
        long longiBits = Double.doubleToLongBits(longi);
        long radiusBits = Double.doubleToLongBits(radius);
        result = result * 31 + (int) (latiBits ^ latiBits >>> 32);
        result = result * 31 + (int) (longiBits ^ longiBits >>> 32);
        result = result * 31 + (int) (radiusBits ^ radiusBits >>> 32);
        return result * 31 + (toTime != null ? toTime.hashCode() : 0);
    }

    @Override
    public String toString() {
        return new StringBuilder("HistoryChildRow(_id=").append(rowId).append(", time=").append(time)
                .append(", lookupdone=").append(lookupDone).append(", lati=").append(lati).append(", longi=")
                .append(longi).append(", radius=").append(radius).append(", totime=").append(toTime).append(")")
                .toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel carries no field names, so this write order must match the read order in
        // createFromParcel one for one.
        dest.writeInt(rowId);
        dest.writeLong(time);
        dest.writeInt(lookupDone);
        dest.writeDouble(lati);
        dest.writeDouble(longi);
        dest.writeDouble(radius);
        // A null toTime is written as 0, and any 0 read back becomes null.
        dest.writeLong(toTime != null ? toTime : 0L);
        dest.writeByte(active ? (byte)1 : 0);
    }
}

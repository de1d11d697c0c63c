/*
 * Holds one row of the loc table in public mutable fields, which LocationDao reads when binding
 * inserts and updates and fills from query cursors. The constructors either take all twelve values
 * or let a bitmask choose per-parameter defaults. equals, hashCode and toString all cover the same
 * twelve fields, so entries with equal fields compare equal and hash alike.
 */
package app.history.model;

import java.util.Objects;

public final class LocEntry {

    /**
     * An id of 0 marks an entry not yet stored: LocationDao's insert turns 0 into NULL so the
     * database picks the key.
     */
    public int id;

    public Long cid;

    public Integer lac;

    public Double lati;

    /**
     * LocationDao's queries treat 0 or below as a row of its own, and a value equal to another
     * row's _id as a link to that row; getLookupsForTag selects the rows holding -2.
     */
    public int lookupdone;

    public Double longi;

    public String mcc;

    public String mnc;

    public Double radius;

    public String tag;

    public long time;

    public String type;


    public LocEntry() {
        // 4095 sets all twelve mask bits (1 through 2048), so every argument passed here is
        // replaced by its default: 0, 0L or null.
        this(0, 0L, null, null, null, null, null, null, null, null, null, 0, 4095);
    }

    /**
     * Stores each argument as given, with no defaults and no checks; nulls are allowed for every
     * boxed or String field.
     */
    public LocEntry(int id, long time, String tag, Long cid, Integer lac, String mcc, String mnc, String type, Double lati, Double longi, Double radius, int lookupdone) {
        this.id = id;
        this.time = time;
        this.tag = tag;
        this.cid = cid;
        this.lac = lac;
        this.mcc = mcc;
        this.mnc = mnc;
        this.type = type;
        this.lati = lati;
        this.longi = longi;
        this.radius = radius;
        this.lookupdone = lookupdone;
    }


    // Default-arguments constructor: each set bit in mask selects the default for that parameter.
    public LocEntry(int id, long time, String tag, Long cid, Integer lac, String mcc, String mnc, String type, Double lati, Double longi, Double radius, int lookupdone, int mask) {
        // Bits 1 to 2048 select the twelve parameters in order, from id to lookupdone. A clear bit
        // keeps the value passed in.
        this((mask & 1) != 0 ? 0 : id, (mask & 2) != 0 ? 0L : time, (mask & 4) != 0 ? null : tag, (mask & 8) != 0 ? null : cid,
                (mask & 16) != 0 ? null : lac, (mask & 32) != 0 ? null : mcc, (mask & 64) != 0 ? null : mnc, (mask & 128) != 0 ? null : type,
                (mask & 256) != 0 ? null : lati, (mask & 512) != 0 ? null : longi, (mask & 1024) != 0 ? null : radius, (mask & 2048) == 0 ? lookupdone : 0);
        if ((mask & 4) != 0) {
        }
        if ((mask & 8) != 0) {
        }
        if ((mask & 16) != 0) {
        }
        if ((mask & 32) != 0) {
        }
        if ((mask & 64) != 0) {
        }
        if ((mask & 128) != 0) {
        }
        if ((mask & 256) != 0) {
        }
        if ((mask & 512) != 0) {
        }
        if ((mask & 1024) != 0) {
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof LocEntry)) {
                return false;
            }
            LocEntry locEntry = (LocEntry) other;
            // Objects.equals treats two nulls as equal. The Double fields use Double.equals, so
            // NaN matches NaN, while 0.0 and -0.0 differ.
            if (this.id != locEntry.id || this.time != locEntry.time || !Objects.equals(this.tag, locEntry.tag) || !Objects.equals(this.cid, locEntry.cid) || !Objects.equals(this.lac, locEntry.lac) || !Objects.equals(this.mcc, locEntry.mcc) || !Objects.equals(this.mnc, locEntry.mnc) || !Objects.equals(this.type, locEntry.type) || !Objects.equals(this.lati, locEntry.lati) || !Objects.equals(this.longi, locEntry.longi) || !Objects.equals(this.radius, locEntry.radius) || this.lookupdone != locEntry.lookupdone) {
                return false;
            }
            return true;
        }
        // Reached only when other is this same instance.
        return true;
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals, multiplying by 31 between steps, so equal
        // entries always give equal hashes.
        int idHash = this.id * 31;
        long time = this.time;
        // time is folded as its high 32 bits XOR its low 32 bits; e.g. time 2^32 + 5 contributes 1
        // ^ 5 = 4. A null tag adds 0.
        int result_1 = ((idHash + ((int) ((time) ^ (time >>> 32)))) * 31) + (this.tag != null ? this.tag.hashCode() : 0);
        Long cid = this.cid;
        int result_2 = ((result_1 * 31) + (cid != null ? cid.hashCode() : 0)) * 31;
        Integer lac = this.lac;
        int result_3 = result_2 + (lac != null ? lac.hashCode() : 0);
        String mcc = this.mcc;
        int result_4 = (result_3 * 31) + (mcc != null ? mcc.hashCode() : 0);
        String mnc = this.mnc;
        int result_5 = (result_4 * 31) + (mnc != null ? mnc.hashCode() : 0);
        String type = this.type;
        int result_6 = (result_5 * 31) + (type != null ? type.hashCode() : 0);
        Double lati = this.lati;
        int result_7 = ((result_6 * 31) + (lati != null ? lati.hashCode() : 0)) * 31;
        Double longi = this.longi;
        int result_8 = result_7 + (longi != null ? longi.hashCode() : 0);
        Double radius = this.radius;
        // lookupdone is added last without boxing, since it is a primitive int.
        return (((result_8 * 31) + (radius != null ? radius.hashCode() : 0)) * 31) + this.lookupdone;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The id is labelled _id, after its column name in the loc table.
        builder.append("LocEntry(_id=");
        builder.append(this.id);
        builder.append(", time=");
        builder.append(this.time);
        builder.append(", tag=");
        builder.append(this.tag);
        builder.append(", cid=");
        builder.append(this.cid);
        builder.append(", lac=");
        builder.append(this.lac);
        builder.append(", mcc=");
        builder.append(this.mcc);
        builder.append(", mnc=");
        builder.append(this.mnc);
        builder.append(", type=");
        builder.append(this.type);
        builder.append(", lati=");
        builder.append(this.lati);
        builder.append(", longi=");
        builder.append(this.longi);
        builder.append(", radius=");
        builder.append(this.radius);
        builder.append(", lookupdone=");
        builder.append(this.lookupdone);
        builder.append(")");
        return builder.toString();
    }
}

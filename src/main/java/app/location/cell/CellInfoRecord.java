package app.location.cell;

/**
 * One cell read by LocService: network codes, area code, cell id, signal strength, the CellInfo
 * class name and a count that DescendingCountComparator sorts by.
 */
public final class CellInfoRecord {
    public String mcc = "";
    public String mnc = "";
    public int lac;
    public long cid;
    public int dbm;
    public String type = "";
    public int count;
}

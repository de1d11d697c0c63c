/*
 * Groups an expandable header with child items cached by integer key in insertion order.
 */
package app.ui;

import com.xwray.groupie.ExpandableGroup;
import com.xwray.groupie.Section;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ItemAdapter extends Section {
    public ExpandableGroup header;
    public Map<Integer, HistoryChildItem> itemCache = new LinkedHashMap<Integer, HistoryChildItem>();
}

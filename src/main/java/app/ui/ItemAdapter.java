package app.ui;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ItemAdapter extends c.d.a.n {
    public c.d.a.d selectionHelper;
    /**
     * A LinkedHashMap keeps entries in insertion order, keyed by Integer.
     */
    public Map<Integer, HistoryChildItem> itemCache = new LinkedHashMap<Integer, HistoryChildItem>();
}

package app.history.model;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Queries and changes on the loc table, as handed out by LocDb.locDao().
 */
public interface LocDao {
    LocEntry getLocById(int id);

    List<HistoryChildRow> getLookupsForTag(String tag);

    List<HistoryChildRow> getChildRowsForTag(String tag);

    LocEntry getLatestByTag(String tag);

    LiveData<List<HistoryParentRow>> getTagSummaries();

    long insert(LocEntry entry);

    int update(LocEntry entry);

    int deleteEntry(int id);

    int deleteTag(String tag);

    int updateTag(String newTag, String oldTag);

    int getLookupCount(int id);
}

/*
 * Supplies history suggestions from SearchDatabase. A non-empty query gets prefix matches; a null
 * or empty query gets the most recent entries.
 */
package com.evririo.lockscreen.plugins.search.suggestions;

import android.content.Context;

import com.evririo.lockscreen.plugins.search.persistent.SearchDatabase;

import java.util.List;

public class HistorySuggestionProvider extends SuggestionProvider {

    public HistorySuggestionProvider(Context context) {
        super(context);
    }

    @Override
    public List<Suggestion> getSuggestions(String query) {
        SearchDatabase sd = SearchDatabase.getInstance(mContext);
        
        return query!=null && !query.isEmpty() ? sd.getHistoryMatching(query) : sd.getRecentHistory();
    }

}

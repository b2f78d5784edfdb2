/*
 * The base class for suggestion sources. It keeps the application context for subclasses and
 * declares getSuggestions, which SuggestionController calls on pool threads.
 */
package com.evririo.lockscreen.plugins.search.suggestions;

import android.content.Context;

import java.util.List;

public abstract class  SuggestionProvider {
    protected Context mContext;
    
    public SuggestionProvider(Context context) {
        this.mContext = context.getApplicationContext();
    }
    
    /**
     * Subclasses here return null for some queries; the controller treats a null list like an
     * empty one.
     */
    public abstract List<Suggestion> getSuggestions(String query);
}

/*
 * One entry of the suggestion list: display text, an optional icon, the query that produced it, a
 * type that decides how it is shown and opened, and type-specific data. Instances are ordered by
 * their text, compared case-insensitively.
 */
package com.evririo.lockscreen.plugins.search.suggestions;

import android.graphics.drawable.Drawable;

/**
 * Class representing single item of query suggestions
 *
 */

public class Suggestion implements Comparable {
    private String mQuery;
    private Drawable mIcon;
    private String originalQuery;
    /**
     * Holds the package name for APP entries and the contact id string for CONTACTS entries;
     * readers cast it.
     */
    private Object data;
    private SuggestionType type;
    
    

    @Override
    public int compareTo(Object another) {
        return compareQueries((Suggestion)another);
    }
    
    public String getQuery() {
        return mQuery;
    }

    public void setQuery(String query) {
        mQuery = query;
    }

    public Drawable getIcon() {
        return mIcon;
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public String getOriginalQuery() {
        return originalQuery;
    }

    public void setOriginalQuery(String originalQuery) {
        this.originalQuery = originalQuery;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public SuggestionType getType() {
        return type;
    }

    public void setType(SuggestionType type) {
        this.type = type;
    }
    
    public int compareQueries(Suggestion other) {
        // Both queries must be non-null; the EMPTY and CLEAR_HISTORY items have no query. Example:
        // "apple" against "Banana" compares "apple" with "banana" and gives a negative number.
        return mQuery.toLowerCase().compareTo(other.getQuery().toLowerCase());
    }

    
    @Override
    public String toString() {
        return mQuery+" "+type.toString();
    }
}

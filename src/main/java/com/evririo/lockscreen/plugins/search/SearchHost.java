package com.evririo.lockscreen.plugins.search;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.plugins.search.suggestions.SuggestionController;

/**
 * Activity interface to allow activity's containing fragments to communicate with it
 * without coupling to the activity itself.
 */
public interface SearchHost {
    /**
     * Implemented by the activity hosting SuggestionsFragment, which casts its activity to this
     * type in onAttach and calls it from view callbacks.
     */
    public String getQueryText();
    public void setQueryText(String text);
    public void setQueryHint(String text);
    public SearchProviderEntity getProviderEntity();
    public void hideKeyboard();
    public void showKeyboard();
    public ILockScreenPlugin getPlugin();
    public void clearQuery();
    public void submitQuery(String queryString);
    public String getProviderUrl();
    public SuggestionController getSuggestionsController();
}

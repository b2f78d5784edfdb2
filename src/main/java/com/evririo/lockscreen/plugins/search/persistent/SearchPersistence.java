package com.evririo.lockscreen.plugins.search.persistent;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.search.SearchPlugin;

/**
 * Whether the search entry (in the menu and the quick settings) is offered. The server switches it with the
 * plugin state extra {@code search_entry_enabled_<name>} of the search plugin.
 */
public final class SearchPersistence {

    /** The plugin state extra, and the preference, that switch the search entry. */
    static final String SEARCH_ENTRY_ENABLED_KEY =
            "search_entry_enabled_" + SearchPlugin.class.getPackage().getName();

    private SearchPersistence() {
    }

    /**
     * @return whether the search entry is offered
     */
    public static boolean isSearchEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(SEARCH_ENTRY_ENABLED_KEY,
                context.getResources().getBoolean(R.bool.search_entry_enabled_default));
    }

    /**
     * Stores the search entry switch that the plugin states in the intent carry, if they carry it.
     */
    public static void saveFromIntent(Intent intent, Context context) {
        final Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey(SEARCH_ENTRY_ENABLED_KEY)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(SEARCH_ENTRY_ENABLED_KEY, extras.getBoolean(SEARCH_ENTRY_ENABLED_KEY))
                    .apply();
        }
    }
}

package com.evririo.lockscreen.plugins.search.suggestions;

/**
 * The kind of a suggestion item, which says how it is shown and what opening it does.
 */
public enum SuggestionType {
    /** A past query. */
    HISTORY,
    /** An installed app. */
    APP,
    /** A contact. */
    CONTACTS,
    /** The separator between groups. */
    EMPTY,
    /** The item that clears the history. */
    CLEAR_HISTORY,
    /** A trending query. */
    TRENDING,
    /** A query completed by the provider. */
    WEB_AUTOCOMPLETE,
    /** The typed text, to search the web for. */
    SEARCH_WEB
}

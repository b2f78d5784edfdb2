/*
 * Stand-in for the Yahoo search SDK (not served by any registry): what a search assist item asks of the screen.
 */
package com.yahoo.mobile.client.share.search.interfaces;

public interface ISearchAssistController {

    /** Puts the entry's text into the search box. */
    void buildQuery(ISearchAssistData data);

    /** Opens the entry. */
    void onSearchAssistItemClick(ISearchAssistData data);
}

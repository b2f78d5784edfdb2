/*
 * Stand-in for the Yahoo search SDK (not served by any registry): what a search header asks of the search screen.
 */
package com.yahoo.mobile.client.share.search.interfaces;

public interface ISearchController {

    /** Searches for the query. */
    void submitQueryString(String query);
}

/*
 * Stand-in for the Yahoo search SDK (not served by any registry): a search assist (suggestion) entry.
 */
package com.yahoo.mobile.client.share.search.interfaces;

public interface ISearchAssistData {

    /** The kind of suggestion, as numbered by the SDK. */
    int getType();
}

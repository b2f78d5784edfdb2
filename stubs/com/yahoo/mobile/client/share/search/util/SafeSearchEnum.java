/*
 * Stand-in for the Yahoo search SDK (not served by any registry): how strictly results are filtered.
 */
package com.yahoo.mobile.client.share.search.util;

public enum SafeSearchEnum {
    STRICT
}

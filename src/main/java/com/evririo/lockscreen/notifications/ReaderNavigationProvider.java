/*
 * Empty marker type that the reader controller hands to its pager adapter.
 */
package com.evririo.lockscreen.notifications;

public interface ReaderNavigationProvider {
}

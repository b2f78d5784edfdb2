package com.evririo.lockscreen.plugins.rss.serverRSS;

/**
 * A feed that the feed server offers for a place.
 */
public class RssServerData {
}

package com.evririo.lockscreen.plugins.controller;

/**
 * Serial Ids and keys for RSS type plugins
 *
 */
public enum RssPluginId
{
    /**
     * Ids are not contiguous and form the plugin key, e.g. YAHOO has key
     * "com.evririo.lockscreen.plugins.rss_1". Changing an id changes its key.
     */
    DEFAULT(0),
    YAHOO(1),
    OMG(2),
    T_MOBILE(3),
    OUTBRAIN(4),
    VIDEO(5),
    FOOTBALL(8),
    OTHER(10),
    YAHOO_HYH(11),
    TABOOLA(13);

    private static final String RSS_PLUGIN_PREFIX = "com.evririo.lockscreen.plugins.rss_";

    private final int id;
    private final String key;

    RssPluginId(final int id)
    {
        this.id = id;
        key = RSS_PLUGIN_PREFIX + id;
    }

    public int getId()
    {
        return id;
    }

    public String getKey()
    {
        return key;
    }
}

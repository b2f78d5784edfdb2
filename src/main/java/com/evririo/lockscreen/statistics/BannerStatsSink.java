package com.evririo.lockscreen.statistics;

/**
 * Defines generic interface used by classes tracking banner events.
 */
public interface BannerStatsSink {
    /**
     * Tracks a banner action.
     */
    void trackBannerAction(String uiActionsCategory,
                           String actionImpression,
                           String bannerLabel,
                           String slotName,
                           String networkName,
                           String deviceMagazine, boolean newPlatform,
                           boolean isVisibleOnForeground);

    /**
     * Tracks a banner event.
     */
    void trackBannerEvent(String uiActionsCategory,
                          String actionImpression,
                          String bannerLabel,
                          String slotName,
                          String networkName,
                          String deviceMagazine, boolean newPlatform,
                          boolean isVisibleOnForeground);
}

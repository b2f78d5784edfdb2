/*
 * Package-private contract for starting an upgrade download into a named file.
 */
package com.evririo.lockscreen.agent;

import com.evririo.start.server.recommender.model.UpgradeData;

interface Downloader {
    void startDownload(UpgradeData upgradeData, String fileName);

    String getName();
}

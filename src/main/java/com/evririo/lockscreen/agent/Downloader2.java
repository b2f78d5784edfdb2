package com.evririo.lockscreen.agent;

import com.evririo.start.server.recommender.model.UpgradeData;

interface Downloader2 {
    void startDownload2(UpgradeData upgradeData, String fileName);

    String getName();
}

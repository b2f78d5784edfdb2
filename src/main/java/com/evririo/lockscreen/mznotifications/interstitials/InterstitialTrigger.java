package com.evririo.lockscreen.mznotifications.interstitials;

/**
 * The mediator through which the magazine reader's page asks for interstitial ads
 * (see {@code MagazineReaderView.setWebViewAdMediator}).
 */
public interface InterstitialTrigger {
}

/*
 * Lists the monetization asset kinds that can be suspended; from() resolves an exact constant name
 * with valueOf, which throws on unknown or null names.
 */
package com.evririo.lockscreen.utils.suspendMonetization;

public enum MonetizationAsset {
    ALL,
    NOTIFICATION,
    BANNER,
    INTERSTITIAL,
    NATIVE_AD,
    APP_OF_THE_DAY,
    SLIDING_MENU_PROMOTION,
    AOL_AD,
    INLINE_NATIVE_AD;

    private static final String TAG = MonetizationAsset.class.getSimpleName();

    public static MonetizationAsset from(String asset) {
        return valueOf(asset);
    }

}

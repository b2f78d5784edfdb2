/*
 * Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): a request that mediation hands to a custom event. There is no ad
 * service here: every request ends, as the SDK reports it, with onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads.mediation;

public interface MediationAdRequest {
}

/*
 * Stand-in for the Google Mobile Ads SDK (AdMob, not served by Maven Central): the activity in which the SDK shows full-screen ads (never started here). There is no ad
 * service here: every request ends, as the SDK reports it, with onAdFailedToLoad(ERROR_CODE_NO_FILL).
 */
package com.google.android.gms.ads;

import android.app.Activity;

public final class AdActivity extends Activity {
}

/*
 * Opens the magazine screen. A static factory returns an IntentBuilder that targets this activity
 * and carries a URL extra. The lifecycle overrides record Firebase Performance app-start timings
 * before delegating to BaseActivity.
 */
package com.evririo.lockscreen.mznotifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.mznotifications.reader.BaseActivity;
import com.google.firebase.perf.metrics.AppStartTrace;

public final class MagazineActivity extends BaseActivity {

    /**
     * Extra key under which the factory stores the magazine URL.
     */
    private static final String MAGAZINE_URL_BUNDLE_KEY = "magazine_url_bundle_key";

    @NonNull
    static IntentBuilder createIntentBuilder(final String url) {

        return new IntentBuilder() {
            @Override
            public Intent build(@NonNull Context context) {
                final Intent intent = new Intent(context, MagazineActivity.class);
                // NEW_TASK is required when the intent is started from a non-activity Context,
                // such as a service or application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(MAGAZINE_URL_BUNDLE_KEY, url);
                return intent;
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The timestamp is taken before calling super, so the base class's onCreate falls inside
        // the measured interval; onStart and onResume follow the same order.
        AppStartTrace.setLauncherActivityOnCreateTime(
                "com.evririo.lockscreen.mznotifications.MagazineActivity");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(
                "com.evririo.lockscreen.mznotifications.MagazineActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(
                "com.evririo.lockscreen.mznotifications.MagazineActivity");
        super.onStart();
    }
}

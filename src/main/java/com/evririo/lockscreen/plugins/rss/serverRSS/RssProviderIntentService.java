package com.evririo.lockscreen.plugins.rss.serverRSS;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

/**
 * Does the feed work that an installed package asks for: {@link #ACTION_INSERT_FEED_FROM_APK} adds the feed of
 * the package named by {@link #EXTRA_PACKAGE_NAME}.
 */
public class RssProviderIntentService extends JobIntentService {

    private static final String TAG = RssProviderIntentService.class.getSimpleName();
    private static final int JOB_ID = 0x7255;

    public static final String ACTION_INSERT_FEED_FROM_APK = "insert_feed_from_apk";
    public static final String EXTRA_PACKAGE_NAME = "package_name";

    public static void enqueueWork(Intent work) {
        enqueueWork(Application.getInstance(), RssProviderIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (ACTION_INSERT_FEED_FROM_APK.equals(intent.getAction())) {
            final String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            Logger.d(TAG, "insert feed from " + packageName);
            if (packageName != null) {
                RssFeedCache.insertFromPackage(this, packageName);
            }
        }
    }
}

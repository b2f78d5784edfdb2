package com.evririo.lockscreen.mznotifications.reader;

import android.content.Context;
import android.content.Intent;

import com.evririo.lockscreen.mznotifications.source.NotificationSource;

/**
 * Opens the URL of a clicked or shared magazine notification in the magazine reader.
 */
public class NotificationReaderActivity extends BaseActivity {

    private static final String EXTRA_SOURCE_TYPE = "notification_source_type";

    /**
     * The intent may be started from a non-activity context (the notification service), hence
     * NEW_TASK.
     */
    public static Intent getIntent(Context context, String url, NotificationSource.SourceType sourceType) {
        final Intent intent = new Intent(context, NotificationReaderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("magazine_url_bundle_key", url);
        intent.putExtra(EXTRA_SOURCE_TYPE, sourceType);
        return intent;
    }
}

/*
 * Collects the name-value pairs used as push segmentation tags. The built-in values are app
 * version, a fixed push version, user group, OS version, device year class, Play availability,
 * locale, activation mode, the Play install flag and product type. The values merged in from the
 * segmentation store follow them. The list is filled once, in the constructor.
 */
package com.evririo.lockscreen.pushmessaging;

import android.os.Build;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginPreferences;
import com.evririo.lockscreen.pushmessaging.segmentation.SegmentationManager;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class SegmentationParameters {
    private final List<NameValuePair> segmentationParameters = new ArrayList<>();

    /**
     * Keys are prefixed "app." or "device.". List order follows the order of addition, so store
     * values come last.
     */
    @WorkerThread
    SegmentationParameters(@NonNull Application application, @NonNull IdentityManager identityManager,
                           @NonNull SegmentationManager segmentationStore, @NonNull PluginPreferences buildProperties) {
        final String appTag = "app";
        addParameter(appTag + ".version", application.getAppInfo().getVersionName());
        // The constant 2 is stored as the text "2", like every non-null value.
        addParameter(appTag+".push_version", 2);
        // Falls back to "<unknown>" when no envName is set.
        addParameter(appTag + ".user_group", buildProperties.getString("envName", "<unknown>"));

        final String deviceTag = "device";
        // Stored as a number string, so API level 28 becomes "28".
        addParameter(deviceTag + ".os_version", Build.VERSION.SDK_INT);
        addParameter(deviceTag + ".year_class", application.getDeviceYearClass());
        addParameter(deviceTag + ".has_google_play", AppUtils.isMarketAvailable(application));

        addParameter(appTag + ".locale", Locale.getDefault().toString());
        addParameter(appTag + ".activation_mode", application.getActivationMode());
        addParameter(appTag + ".is_installed_from_play", application.getSettings().flags.installedFromPlay.get());
        addParameter(appTag + ".type", application.getString(R.string.product_type));

        // stored segmentation values are appended after the built-in ones
        segmentationStore.createSegmentationMerger().mergeInto(this.segmentationParameters);
    }

    /**
     * Converts any value with toString, so booleans become "true" or "false". A null value is kept
     * as an entry with a null value rather than skipped.
     */
    private void addParameter(@NonNull String key, @Nullable Object value) {
        segmentationParameters.add(new KeyValueEntry(key, value == null ? null : value.toString()));
    }

    @AnyThread
    @NonNull
    List<NameValuePair> getSegmentationParameters() {
        // Returns the internal list itself, so a caller's changes show up in later reads.
        return segmentationParameters;
    }
}

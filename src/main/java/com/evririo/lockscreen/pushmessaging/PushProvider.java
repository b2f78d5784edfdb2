/*
 * Contract for a push backend tied into the app's service lifecycle. It reports completed message
 * actions, reacts to segmentation changes given the keys to drop, and exposes the backend's user
 * id, which may be null.
 */
package com.evririo.lockscreen.pushmessaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleListener;
import com.evririo.lockscreen.appservices.lifecycle.AppService;

import java.util.Collection;

public interface PushProvider extends AppService, AppLifecycleListener {

    void registerMessageActionSuccess(@NonNull final Context context, @NonNull final String pushMessageId);

    void onSegmentationParametersChanged(@Nullable Collection<String> removedKeys);

    @Nullable
    String getUserId();
}

/*
 * Serves as the PushProvider when push messaging is switched off: every callback does nothing and
 * no user id is reported.
 */
package com.evririo.lockscreen.pushmessaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.Application;

import java.util.Collection;

class NoOpPushProvider implements PushProvider {

    @Override
    public void onAppCreate(@NonNull Application application) {
        // nop
    }

    @Override
    public void registerMessageActionSuccess(@NonNull Context context, @NonNull String pushMessageId) {
        // nop
    }

    @Override
    public void onSegmentationParametersChanged(@Nullable Collection<String> removedKeys) {
        // nop
    }

    /**
     * Always null, so callers must cope with a missing user id.
     */
    @Nullable
    @Override
    public String getUserId() {
        return null;
    }
}

/*
 * Handles INTERSTITIAL setters by inserting the parsed trigger data into the interstitials manager
 * on the UI thread.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.InterstitialData;

import java.util.concurrent.ExecutionException;

class InterstitialSetter extends BaseSetter<InterstitialData> {

    private final InterstitialsManager interstitialsManager;

    public InterstitialSetter(final InterstitialsManager interstitialsManager) {
        super(InterstitialData.class, "INTERSTITIAL");

        this.interstitialsManager = interstitialsManager;
    }

    @Override
    protected void apply(@NonNull final InterstitialData data,
                         @NonNull final GeneralSetter setter) throws ExecutionException {
        // The insertion is posted to the UI thread, so apply returns before it happens and any
        // error inside it is not reported through ExecutionException. The setter's enabled flag is
        // not used.
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                interstitialsManager.insertTrigger(data);
            }
        });
    }
}

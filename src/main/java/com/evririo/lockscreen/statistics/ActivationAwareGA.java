/*
 * GA variant that drops every banner action and whose passive-mode check returns true for any
 * activation mode other than PASSIVE.
 */
package com.evririo.lockscreen.statistics;

import android.content.Context;

import com.evririo.lockscreen.ActivationMode;

public class ActivationAwareGA extends GA {

    protected ActivationAwareGA(Context context) {
        super(context);
    }

    @Override
    public boolean isPassiveMode(ActivationMode activationMode) {
        // equals is called on the constant, so a null mode returns true instead of throwing.
        return !ActivationMode.PASSIVE.equals(activationMode);
    }

    @Override
    public void trackBannerAction(String category, String event, String packageName,
                                  String val4, String val5, String val7, boolean setSessionControl, boolean nonInteractive) {
        // Reports nothing
    }
}

/*
 * Data for REMOTE_DISABLE setters, parsed from JSON into two Boolean fields. verify accepts it
 * only when both disable and confirmation are true, so a single flag cannot trigger the disable.
 */
package com.evririo.lockscreen.customization.handling;

import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Preconditions;

class RemoteDisableSetter implements Verifiable, KeepClass {
    static final String DATA_TYPE = "REMOTE_DISABLE";

    private Boolean disable;
    private Boolean confirmation;

    @Override
    public void verify() throws VerificationException {
        final boolean confirm = Preconditions.checkNotNull(disable, "disable");
        if (!Preconditions.checkNotNull(confirmation, "confirmation") || !confirm) {
            throw new VerificationException("both fields must be true");
        }
    }
}

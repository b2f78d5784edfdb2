/*
 * Consent state: ASK still prompts, ON enables app-list syncing, OFF doesn't.
 */
package com.evririo.lockscreen.userConsent;

import com.evririo.lockscreen.utils.KeepClass;

public enum OnOffAsk implements KeepClass {
    ON, OFF, ASK
}

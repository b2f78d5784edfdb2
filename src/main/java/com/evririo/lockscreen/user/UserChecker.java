package com.evririo.lockscreen.user;

import android.content.Context;

/**
 * Implementations are picked by UserCheckerFactory according to the API level.
 */
public interface UserChecker {
    /***
     * Check if user is the main (system) user
     * */
    boolean isMainUser(Context context);
}

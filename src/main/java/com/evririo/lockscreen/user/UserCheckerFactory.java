/*
 * Chooses SystemUserChecker on Android M and later, and the path-based checker on older releases.
 */
package com.evririo.lockscreen.user;

import android.os.Build;

public class UserCheckerFactory {
    public static UserChecker createUserChecker() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? new SystemUserChecker() : new MainUserPathChecker();
    }
}

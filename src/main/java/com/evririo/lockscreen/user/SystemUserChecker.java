/*
 * On Android M and later, reports whether the process runs as the system user by asking
 * UserManager.isSystemUser.
 */
package com.evririo.lockscreen.user;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.UserManager;

import com.evririo.lockscreen.utils.Logger;

@TargetApi(Build.VERSION_CODES.M)
public class SystemUserChecker implements UserChecker {

    private static final String TAG = SystemUserChecker.class.getSimpleName();

    @Override
    public boolean isMainUser(Context context) {
        // isSystemUser exists only from API 23, and UserCheckerFactory creates this class only at
        // that level.
        boolean isOwnerUser = ((UserManager)context.getSystemService(Context.USER_SERVICE)).isSystemUser();
        Logger.d(TAG, "isOwnerUser() - isSystemUser = " + isOwnerUser);
        return isOwnerUser;
    }
}

package com.evririo.lockscreen.utils.permissions;

import android.support.annotation.Nullable;

/**
 * Why permissions are requested. The code doubles as the request code of the permission
 * dialog, so it is never negative (-1 marks a missing reason).
 */
public enum PermissionRequestReason {
    FIRST_INSTALL(0),
    USE_FEATURE(1);

    private final int code;

    PermissionRequestReason(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * @return the reason with the given code, or null for an unknown code
     */
    @Nullable
    public static PermissionRequestReason fromCode(final int code) {
        for (PermissionRequestReason reason : values()) {
            if (reason.code == code) {
                return reason;
            }
        }
        return null;
    }
}

package com.evririo.lockscreen.utils.permissions;

/**
 * Where a plugin stands in asking for its permissions as the user expands and collapses it. A
 * plugin asks on expand only in {@link #PERMISSION_NEVER_CHECKED}; after an ask, the next expand
 * leaves the user alone, and the collapse after it allows asking again.
 */
public enum PermissionPluginState {
    /** The plugin may ask for its permissions on the next expand. */
    PERMISSION_NEVER_CHECKED,
    /** The plugin asked; the user has not answered on an expand since. */
    PERMISSION_CHECKED_BEFORE_USER_RESPONSE,
    /** The plugin was expanded again after it asked. */
    PERMISSION_CHECKED_AFTER_USER_RESPONSE;

    /**
     * @return the state once the plugin is expanded
     */
    public PermissionPluginState nextStateOnExpand() {
        return this == PERMISSION_NEVER_CHECKED ? PERMISSION_NEVER_CHECKED : PERMISSION_CHECKED_AFTER_USER_RESPONSE;
    }

    /**
     * @return the state once the plugin is collapsed
     */
    public PermissionPluginState nextStateOnCollapse() {
        switch (this) {
            case PERMISSION_NEVER_CHECKED:
                return PERMISSION_CHECKED_BEFORE_USER_RESPONSE;
            case PERMISSION_CHECKED_AFTER_USER_RESPONSE:
                return PERMISSION_NEVER_CHECKED;
            default:
                return this;
        }
    }
}

/*
 * Holds the plugin id, title and description that a dynamic plugin reports in place of fixed
 * resource text.
 */
package com.evririo.lockscreen.plugins.dynamic;

import android.support.annotation.NonNull;

import com.google.common.base.Preconditions;

public class DynamicPluginAttributes {
    private final String pluginId;
    private final String title;
    private final String description;
    private boolean shouldShowSecurity = false;

    public DynamicPluginAttributes(String pluginId, @NonNull String title, String description, boolean shouldShowSecurity) {
        // pluginId may be null here; the check waits until getPluginId, which throws a
        // NullPointerException with a message if it was never set.
        this.pluginId = pluginId;
        this.title = title;
        this.description = description;
        this.shouldShowSecurity = shouldShowSecurity;
    }

    public String getDescription() {
        return description;
    }

    public String getPluginId() {
        return Preconditions.checkNotNull(pluginId, "must be properly set before usage");
    }

    /**
     *
     * @return Non-null
     */
    @NonNull
    public String getTitle() {
        return title;
    }

}

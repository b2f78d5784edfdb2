package com.evririo.lockscreen.viewbinding;

import android.content.res.Resources;

/**
 * Where a dynamic theme finds its own resources: those of its package, or of the files a server
 * theme was unpacked to.
 */
public interface ResourceResolverInterface {

    Resources getResources();

    /**
     * The id of the theme's resource with this name and type ("drawable", "layout"...), 0 if none.
     */
    int getIdentifier(String name, String type);
}

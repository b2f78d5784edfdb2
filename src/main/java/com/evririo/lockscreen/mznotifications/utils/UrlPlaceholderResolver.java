package com.evririo.lockscreen.mznotifications.utils;

import android.content.Context;

/**
 * Resolves placeholders in URL to values, replacing them with actual input values.
 */
public class UrlPlaceholderResolver {

    private Context mContext;

    /**
     * Default constructor
     *
     * @param context {@link Context}
     */
    public UrlPlaceholderResolver(Context context) {
        this.mContext = context;
    }

    /**
     * Resolve placeholders in input URL
     *
     * @param url input URL
     * @return modified URl
     */
    public String resolve(String url) {
        // Null passes through, so callers may hand over an unset URL.
        if (url == null) {
            return null;
        }

        // Patterns are applied in enum declaration order, and every occurrence is replaced. If a
        // substituted value contains a pattern that comes later in the order, that pattern is
        // substituted too.
        for (UrlPatterns placeholder : UrlPatterns.values()) {
            if (url.contains(placeholder.getPattern())) {
                url = url.replace(placeholder.getPattern(), placeholder.getEncodedUserData(mContext));
            }
        }

        return url;
    }

}

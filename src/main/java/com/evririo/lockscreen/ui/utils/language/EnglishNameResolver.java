/*
 * Ignores the resources and locale and answers "en" for any input, so it ends the resolver chain
 * with a non-empty value.
 */
package com.evririo.lockscreen.ui.utils.language;

import android.content.res.Resources;

import java.util.Locale;

/**
 * Returns name for English locale.
 *
 */
public class EnglishNameResolver extends LocaleNameResolver {

    @Override
    protected String getLanguageName(Resources resources, Locale l) {
        return "en";
    }

}

/*
 * Resolvers turn the current locale into a language value, and getCurrentLanguage2 runs them as a
 * chain. It builds the symbols, screen-values and English resolvers in that order and reads the
 * locale from the configuration. It then asks each resolver through resolveName and keeps the
 * first non-empty answer.
 */
package com.evririo.lockscreen.ui.utils.language;

import android.content.res.Resources;
import android.text.TextUtils;

import com.evririo.lockscreen.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Locale name resolvers.
 *
 */
public abstract class LocaleNameResolver {

    /**
     * Tries to recognize language
     */
    public String resolveName(final Resources resources, final Locale l) {
        String result = getLanguageName(resources, l);
        // Null becomes "" so that callers only have to test for emptiness.
        if (TextUtils.isEmpty(result)) {
            result = "";
        }
        return result;
    }

    /**
     * Subclasses return null or "" when they cannot name the locale, which passes the choice on to
     * the next resolver.
     */
    protected abstract String getLanguageName(final Resources resources, final Locale l);

    /**
     * Recognizes language from list of resolvers, falling back to the locale's display name
     */
    public static String getCurrentLanguage2(Resources resources) {
        // Order matters: the first non-empty answer wins, so the English resolver must stay last
        // because its answer is never empty.
        List<LocaleNameResolver> resolvers = new ArrayList<LocaleNameResolver>();
        resolvers.add(new SymbolsNameResolver());
        resolvers.add(new ScreenValuesNameResolver());
        resolvers.add(new EnglishNameResolver());

        Locale lCurrent = AppUtils.getLocale(resources.getConfiguration());
        String result = "";
        // The loop stops at the first resolver whose answer is non-empty.
        for (LocaleNameResolver r : resolvers) {
            result = r.resolveName(resources, lCurrent);
            if (!TextUtils.isEmpty(result)) {
                break;
            }
        }
        if (TextUtils.isEmpty(result)) {
            result = lCurrent.getDisplayName();
        }

        return result;
    }

}

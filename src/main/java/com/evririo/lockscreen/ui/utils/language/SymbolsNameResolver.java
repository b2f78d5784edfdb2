/*
 * Looks up the locale's display name in the symbols mapper array, whose entries are pipe-separated
 * pairs. It returns the right-hand side of the first entry whose left side matches exactly. With
 * no match it returns "", so the chain moves on.
 */
package com.evririo.lockscreen.ui.utils.language;

import android.content.res.Resources;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;

import java.util.Locale;

/**
 * Maps the locale's display name to a language value using the symbols mapper array resource.
 *
 */
class SymbolsNameResolver extends LocaleNameResolver {

    private static final String TAG = SymbolsNameResolver.class.getSimpleName();

    @Override
    protected String getLanguageName(final Resources resources, final Locale locale) {
        final String[] definedNamesForLocale = resources.getStringArray(R.array.languages_screen_symbols_mapper);
        String result = "";
        // getDisplayName is rendered in the default locale's language, so the left sides must be
        // written as the device would display them.
        final String currentMappingLanguage = locale.getDisplayName();
        for (String s : definedNamesForLocale) {
            // split takes a regex, so the pipe is escaped; an entry that matches must hold a pipe,
            // or strings[1] throws.
            final String[] strings = s.split("\\|");
            if (currentMappingLanguage.equals(strings[0])) {
                Logger.d(TAG, "getCurrentLanguage(1) - return " + strings[1]);
                result = strings[1];
                break;
            }
        }
        return result;
    }
}

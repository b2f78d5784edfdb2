/*
 * Matches the current locale against the language screen values array, whose entries are a bare
 * language or a language, an underscore and a country. The values are grouped by the part before
 * the underscore. If the locale's language has no group, the answer is "" and the chain moves on.
 * Otherwise the full language_country tag is returned when it is listed, or else the bare
 * language.
 */
package com.evririo.lockscreen.ui.utils.language;

import android.content.res.Resources;

import com.evririo.lockscreen.go.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Resolves current language name via screen values of languages.
 *
 */
class ScreenValuesNameResolver extends LocaleNameResolver {

    private static final String TAG = ScreenValuesNameResolver.class.getSimpleName();

    @Override
    protected String getLanguageName(final Resources resources, final Locale c) {
        String result = "";

        // The grouping is rebuilt from the resource array on every call; nothing is cached between
        // calls.
        final HashMap<String, List<String>> groupedLocales = groupByLanguage(resources.getStringArray(R.array.languages_screen_values));
        // The key is the bare language, so "pt_BR" and "pt" both land in the "pt" group.
        final List<String> languagesForLocale = groupedLocales.get(c.getLanguage());
        if (languagesForLocale != null) {
            result = matchLanguage(languagesForLocale, c);
        }

        return result;
    }

    /**
     * Tries to match passed by system configuration value of language to one of supported variant. 
     */
    private String matchLanguage(List<String> languagesForLocale, Locale c) {
        // Example: locale pt with country BR and the group [pt, pt_BR] returns "pt_BR"; with
        // country PT it finds no match and returns "pt".
        String result = null;
        final String sValueLocale = getLocaleTag(c);
        boolean bValueFound = false;
        for (String s : languagesForLocale) {
            if (s.equals(sValueLocale)) {
                bValueFound = true;
                result = sValueLocale;
                break;
            }
        }
        if (!bValueFound) {
            result = c.getLanguage();
        }
        return result;
    }

    /**
     * Keeps entries in array order, so each group lists its values as the resource does.
     */
    private HashMap<String, List<String>> groupByLanguage(String[] screenValues) {
        HashMap<String, List<String>> langs = new HashMap<String, List<String>>();
        for (String str : screenValues) {
            final String language = getLanguagePrefix(str);
            List<String> list = langs.get(language);
            if (list != null) {
                list.add(str);
                langs.put(language, list);
            } else {
                List<String> newList = new ArrayList<String>();
                newList.add(str);
                langs.put(language, newList);
            }
        }
        return langs;
    }

    private String getLanguagePrefix(String iLang) {
        final int i = iLang.indexOf('_');
        // Testing i > 0 keeps a value that starts with '_' whole rather than giving an empty
        // prefix; "pt_BR" gives "pt", while "de" stays "de".
        if (i > 0) {
            return iLang.substring(0, i);
        } else {
            return iLang;
        }
    }

    private String getLocaleTag(Locale locale) {
        // Builds the tag in the same language_country form as the array values, e.g. "en" and "US"
        // give "en_US".
        return locale.getCountry() != null ? locale.getLanguage() + "_" + locale.getCountry() : locale.getLanguage();
    }
}

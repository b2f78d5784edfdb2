/*
 * Turns stored language strings into Locale objects and applies them to the app's resources, to
 * the default locale and, from API 24, to derived contexts. Three strings read from resources map
 * to fixed variant locales; any other string is split at its first underscore into language and
 * region. setLanguage also saves the choice through LocaleState, reports the change and updates
 * typefaces, while applyCurrentLocale reapplies the language LocaleState returns. getLanguageIndex
 * looks up a display key in a map built once from two resource arrays.
 */
package com.evririo.lockscreen.ui.utils;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;

import java.util.HashMap;
import java.util.Locale;

/**
 * This class should be used in conjunction with LocaleState.
 */

public class LocaleManager extends ContextWrapper {

    private static final String TAG = LocaleManager.class.getSimpleName();

    /**
     * Built on the first getLanguageIndex call and kept for the process, keyed by display key;
     * later calls with other Resources reuse it.
     */
    private static HashMap<String, LanguageEntry> languageIndexMap = null;

    /**
     * On API 24 and above, returns a context whose configuration uses the desired locale
     * (also set as the default locale); otherwise the given context is returned.
     */
    public static Context createLocalizedContext(Context context, String desiredLocaleStr) {
        Context updatedContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Configuration configuration = context.getResources().getConfiguration();

            // A null locale string leaves the context unchanged even on API 24 and above.
            if(desiredLocaleStr != null){
                Locale desiredLocale = resolveVariantLocale(context,desiredLocaleStr);
                // When the name is not a known variant, it is split into language and region as
                // in createLocale2.
                if(desiredLocale == null){
                    desiredLocale = createLocale2(context, desiredLocaleStr);
                }
                Locale.setDefault(desiredLocale);
                configuration.setLocale(desiredLocale);

                // Layout direction follows the locale, so right-to-left languages get a
                // right-to-left layout.
                configuration.setLayoutDirection(desiredLocale);

                updatedContext = context.createConfigurationContext(configuration);
            }
        }
        return updatedContext;
    }


    /**
	 * Set the given language (save to SharePreference for future reference, as
	 * well).
	 */
	public static void setLanguage(String languageToLoad) {
		Logger.d(TAG, "setLanguage() - start..");
		// Captured before the default is replaced so the report below receives both the previous
		// language and the new one.
		Locale currentLocale = Locale.getDefault();
		Context context = Application.getInstance();

        Locale appropriateLanguage = createLocale2(context,languageToLoad);

		// Update the shared preferences
		LocaleState.setLanguage(LocaleState.START, Application.getInstance(),
				PreferenceManager.getDefaultSharedPreferences(Application
						.getInstance()), languageToLoad);

		// Set the current locale language
		Locale.setDefault(appropriateLanguage);
		// A fresh Configuration carries only the new locale into updateConfiguration.
		Configuration config = new Configuration();
		config.locale = appropriateLanguage;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());

		GA.getInstance(context).reportLanguageChange(
				getLanguageSymbol(currentLocale), languageToLoad);

		// Called last, after the resources already use the new locale.
		Typefaces.updateAll(context);

		Logger.d(TAG,
				"Language set: " + appropriateLanguage.getLanguage() + " "
						+ appropriateLanguage.getCountry());
	}

	/**
	 * Creates String representation of the given {@link Locale}
	 *
	 * @return String representation of the given locale
	 */
	public static String getLanguageSymbol(Locale loc) {
		String language = loc.getLanguage();
		String country = loc.getCountry();
		// Language alone, or language and country joined by a hyphen: Locale.UK gives "en-GB", and
		// a locale without a country such as French gives "fr".
		String languageSymbol = String.format("%s%s", language,
				TextUtils.isEmpty(country) ? "" : "-" + country);

		Logger.d(TAG, "getLanguageSymbol: " + languageSymbol);
		return languageSymbol;
	}

    /**
     * Known variant strings come from resolveVariantLocale; others split at the first underscore,
     * so "pt_BR" becomes language "pt" with region "BR" and "fr" becomes a language-only locale. A
     * string starting with an underscore is not split.
     */
    public static Locale createLocale2(Context context, String newLanguage){
        Locale appropriateLanguage = resolveVariantLocale(context,newLanguage) ;

        if(appropriateLanguage == null){
            //There are no variants

            int sign = newLanguage.indexOf('_');
            if (sign > 0) {
                String country = newLanguage.substring(0, sign);
                String variant = newLanguage.substring(sign + 1, newLanguage.length());
                Logger.d(TAG, "createLocale() country = " + country +" , "+variant);
                appropriateLanguage = new Locale(country, variant);

            } else {
                Logger.d(TAG, "createLocale() language = " + newLanguage);
                appropriateLanguage = new Locale(newLanguage);
            }
        }

        return appropriateLanguage;
    }

    /**
     * Returns null for any string matching none of the three resource strings, which tells the
     * caller to build the locale itself.
     */
    private static Locale resolveVariantLocale(Context context,String newLanguage){
        Locale appropriateLanguage = null;
        if (newLanguage.equals(context.getResources().getString(
                R.string.pref_screen_languages_chinese_traditional_symbol)))

        {
            Logger.d(TAG, "handleVariants() - TRADITIONAL_CHINESE");
            appropriateLanguage = Locale.TRADITIONAL_CHINESE;
        } else if (newLanguage.equals(context.getResources().getString(R.string.pref_screen_languages_english_UK_symbol))) {
            Logger.d(TAG, "handleVariants() - English UK");
            appropriateLanguage = Locale.UK;
        }else if (newLanguage.equals(context.getResources().getString(R.string.pref_screen_languages_english_IN_symbol))) {
            Logger.d(TAG, "handleVariants() - in");
            appropriateLanguage = new Locale("en", "IN");
        }
        return appropriateLanguage;
    }

	/**
	 * Protected and given a null base context; every other member shown here is static.
	 */
	protected LocaleManager() {
		// hidden constructor
		super(null);
	}

	public static int getLanguageIndex(Resources resources, String language) {
		String[] displayedKeys = resources
				.getStringArray(R.array.languages_screen_displayed_keys);
		initLanguageIndexMap(resources);
		// -999 is returned for a key that is not in the map.
		int index = -999;

		if (languageIndexMap.get(language) != null) {
			index = languageIndexMap.get(language).getIndex();
		}

		return index;
	}

	private static void initLanguageIndexMap(Resources resources) {
		if (languageIndexMap == null) {
			String[] displayedKeys = resources
					.getStringArray(R.array.languages_screen_displayed_keys);
			String[] values = resources
					.getStringArray(R.array.languages_screen_values);

			languageIndexMap = new HashMap<String, LanguageEntry>();
			// Loops over the length of the values array, pairing each value with the display key
			// at the same position; a repeated key keeps the later index.
			for (int i = 0; i < values.length; i++) {
				languageIndexMap.put(displayedKeys[i], new LanguageEntry(i,
						values[i]));
			}
		}
	}

	/**
	 * Writes only the locale into the resources' configuration; unlike setLanguage it neither
	 * changes the default Locale nor saves anything.
	 */
	public static void applyCurrentLocale(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String lang = LocaleState
				.getCurrentLocaleState(context, prefs)
				.getCurrentLangugae(context, prefs);

		Locale locale = createLocale2(context,lang);

		Configuration config = new Configuration();
		config.locale = locale;
		context.getResources().updateConfiguration(config,
				context.getResources().getDisplayMetrics());
	}
}

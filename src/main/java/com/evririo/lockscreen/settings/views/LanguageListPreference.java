/*
 * Supplies BaseListPreference with the language list. Labels come from
 * languages_screen_displayed_keys; for each label, LocaleManager.getLanguageIndex gives a position
 * in languages_screen_values, so values come out in label order even when the two resource arrays
 * are ordered differently. The starting selection is the value equal to the current language
 * reported by LocaleState, otherwise the English symbol; if neither matches, no value is set here.
 */
package com.evririo.lockscreen.settings.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.utils.LocaleManager;
import com.evririo.lockscreen.ui.utils.LocaleState;
import com.evririo.lockscreen.utils.Logger;

public class LanguageListPreference extends BaseListPreference {

    private static final String TAG = LanguageListPreference.class.getSimpleName();

    public LanguageListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected String[] getDisplayedKeys() {
        Resources resources = mContext.getResources();
        return resources.getStringArray(R.array.languages_screen_displayed_keys);
    }

    @Override
    protected String[] getLanguageValues() {
        Resources resources = mContext.getResources();
        String[] localValues = resources.getStringArray(R.array.languages_screen_values);
        // Sized by the values array; each label fills the next slot in order.
        String[] values = new String[localValues.length];
        int index = 0;
        // entries was set by the base constructor just before this method is called.
        for (String displayKey : entries) {
            // resid is used as a position in localValues, not as a resource id.
            int resid = LocaleManager.getLanguageIndex(mContext.getResources(), displayKey);
            values[index] = localValues[resid];
            index++;
        }
        return values;
    }

    @Override
    protected void initLanguageIndex() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        LocaleState localeState = LocaleState.getCurrentLocaleState(mContext, settings);
        String currentLocaleKey = localeState.getCurrentLangugae(mContext, settings);
        boolean found = false;

        int index = 0;
        for (String key : entryValues) {
            if (key.equals(currentLocaleKey)) {
                Logger.d(TAG, "LanguageListPreference.setInitialValueIndex() - set index: " + index);
                // setValueIndex stores that value as the preference's value.
                setValueIndex(index);
                found = true;
                break;
            }
            index++;
        }
        if (!found) {
            Logger.d(TAG, "LanguageListPreference.setInitialValueIndex() - set ENGLISH!");
            selectEnglish(mContext.getResources());
        }
    }

    /**
     * If the English symbol is not among the values either, the stored value stays as it was.
     */
    private void selectEnglish(Resources resources) {
        String englishSymbol = resources.getString(R.string.pref_screen_languages_english_symbol);
        int index = 0;
        for (String value : entryValues) {
            if (englishSymbol.equals(value)) {
                setValueIndex(index);
                break;
            }
            index++;
        }
    }
}

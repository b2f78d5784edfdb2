/*
 * Tracks which stored preference supplies the app language: START when the language-screen key
 * exists, DEVICE otherwise. getCurrentLocaleState picks the state, and on the DEVICE path it first
 * records the system locale's language under the install-time key. Each constant reads its own key
 * through getCurrentLangugae and reports through canHandle whether that key is present.
 */
package com.evririo.lockscreen.ui.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.utils.language.LocaleNameResolver;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Strings;

public enum LocaleState {
    ///////////////////////////////////////////////////////////////////////////
    // Values :
    ///////////////////////////////////////////////////////////////////////////

    DEVICE {
        @Override
        public String getCurrentLangugae(Context context, SharedPreferences sharedPreferences) {
            // Returns an empty string when the install-time key has never been written.
            String langKey = sharedPreferences.getString(
                    context.getString(R.string.device_language_on_install),
                    "");
            
            Logger.d(TAG, "DEVICE - getCurrentLangugae() - " + langKey);
            
            return langKey;
        }
        
        @Override
        public boolean canHandle(Context context, SharedPreferences sharedPreferences) {
            Logger.d(TAG, "DEVICE - canHandle() - return "
                    + sharedPreferences.contains(context.getString(R.string.device_language_on_install)));
            
            // Checks presence only, so a key stored with an empty value still counts.
            return sharedPreferences.contains(context.getString(R.string.device_language_on_install));
        }
        
        @Override
        protected void setLanguage(Context context, SharedPreferences sharedPreferences, String languageToSetBasedOnDevice) {
            // A null or empty argument never writes. Otherwise a write happens when the key is
            // missing or holds a different value ignoring case. Against a stored "EN", the
            // argument "en" skips the write while "fr" writes.
            if (!Strings.isNullOrEmpty(languageToSetBasedOnDevice)) {
                if (!sharedPreferences.contains(context.getString(R.string.device_language_on_install))
                        || !languageToSetBasedOnDevice.equalsIgnoreCase(
                                sharedPreferences.getString(context.getString(R.string.device_language_on_install),
                                        ""))) {
                    
                    // The stored value comes from LocaleNameResolver for the context's resources,
                    // not from the argument; the argument only decides whether a write happens.
                    String language2 = LocaleNameResolver.getCurrentLanguage2(context.getResources());
                    
                    Logger.d(TAG, "DEVICE - setLanguage() - " + language2);
                    
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so a following getString already sees the value.
                    sharedPreferences.edit().putString(context.getString(R.string.device_language_on_install),
                            language2)
                            .apply();
                }
            }
        }
    },

    START {
        @Override
        public String getCurrentLangugae(Context context, SharedPreferences sharedPreferences) {
            String langKey = sharedPreferences.getString(
                    context.getString(R.string.pref_screen_languages_key),
                    "");
            
            Logger.d(TAG, "START - getCurrentLangugae() - " + langKey);
            
            return langKey;
        }
        
        @Override
        public boolean canHandle(Context context, SharedPreferences sharedPreferences) {
            Logger.d(TAG, "START - canHandle()- return "
                    + sharedPreferences.contains(context.getString(R.string.pref_screen_languages_key)));
            // True as soon as the language-screen key is stored; from then on
            // getCurrentLocaleState always returns START.
            return sharedPreferences.contains(context.getString(R.string.pref_screen_languages_key));
        }
        
        @Override
        protected void setLanguage(Context context, SharedPreferences sharedPreferences, String languageToLoad) {
            // Only logs; START writes no preference here.
            Logger.d(TAG, "Language set from " + START + ": " + languageToLoad);
        }
    };

    // Logger tag
    public static final String TAG = LocaleState.class.getSimpleName();
    
    ///////////////////////////////////////////////////////////////////////////
    // Simplistic logic to handle changes among different values :
    ///////////////////////////////////////////////////////////////////////////
    
    public static LocaleState setLanguage(LocaleState localeState, Context context, SharedPreferences sharedPreferences, String language) {
        Logger.d(TAG, "setLanguage() - starts..");
        
        // Runs the constant's own override and returns the same constant.
        localeState.setLanguage(context, sharedPreferences, language);
        return localeState;
    }
    
    /**
     * Logic to understand the current state.
     */
    public static LocaleState getCurrentLocaleState(Context context, SharedPreferences sharedPreferences) {
        LocaleState resState = null;
        
        // START wins whenever its key exists, whatever the DEVICE key holds.
        if (START.canHandle(context, sharedPreferences)) {
            resState = START;
            
            Logger.d(TAG, "getCurrentLocaleState() - return " + resState);
        } else {
            // Reads the language from the system Resources configuration rather than from the
            // context's own configuration.
            String languageOnInit = 
                    AppUtils.getLocale(Resources.getSystem().getConfiguration()).getLanguage();
            
            Logger.d(TAG, "getCurrentLocaleState() - INITIALIZATION state - need to init device language: "
                    + languageOnInit);
            
            setLanguage(DEVICE, context, sharedPreferences, languageOnInit);
            DEVICE.setLanguage(context, sharedPreferences, languageOnInit);
            
            resState = DEVICE;
        }
        
        return resState;
    }
    
    public static boolean didStartDeviceChangedBefore(Context context, SharedPreferences sharedPreferences) {
        // Same check as START.canHandle: true once the language-screen key is stored.
        return START.canHandle(context, sharedPreferences);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Utility methods for derivatives
    ///////////////////////////////////////////////////////////////////////////
    
    public abstract String getCurrentLangugae(Context context, SharedPreferences sharedPreferences);

    public abstract boolean canHandle(Context context, SharedPreferences sharedPreferences);
    protected abstract void setLanguage(Context context, SharedPreferences sharedPreferences, String language);
}

package com.evririo.lockscreen.mznotifications.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.Logger;
import com.google.gson.annotations.SerializedName;

/**
 * Represents the 'base' magazine URL from all necessary information was taken.
 */
public class MagazineUrl {

    private static final String TAG = MagazineUrl.class.getSimpleName();

    @SerializedName("url")
    private String mUrl;

    private MagazineUrl() {
        // private constructor, instantiated via loadOrDefault() factory method
    }

    /**
     * get URl String
     *
     * @return URL String
     */
    public String getUrl() {
        return mUrl;
    }

    /**
     * save magazine url String to preferences
     *
     * @param context context
     */
    public void saveToPreferences(Context context) {
        // resolve placeholders for base URL
        resolvePlaceholders(context);

        // Placeholders are resolved before the write, so the stored URL holds no patterns.
        // loadOrDefault therefore resolves only the default URL, never a stored one.
        SharedPreferences preferences = context.getSharedPreferences(context
                .getString(R.string.mz_sdk_pref_name_entity_url), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("url_key", mUrl);
        editor.apply();
    }

    /**
     * resolve all placeholders
     *
     * @param context context
     */
    private void resolvePlaceholders(Context context) {
        Logger.i(TAG, "URL before placeholders change: " + mUrl);
        // A null URL stays null, because the resolver returns null for null input.
        mUrl = new UrlPlaceholderResolver(context).resolve(mUrl);
        Logger.i(TAG, "URL after placeholders change: " + mUrl);
    }

    /**
     * Returns {@link MagazineUrl} loaded from preferences. If preferences don't exist it loads the
     * default 'base' magazine URl
     *
     * @param context Context
     * @return Loaded or default {@link MagazineUrl}
     */
    public static MagazineUrl loadOrDefault(Context context) {
        MagazineUrl result = new MagazineUrl();

        // load url if exist
        SharedPreferences preferences = context.getSharedPreferences(context
                .getString(R.string.mz_sdk_pref_name_entity_url), Context.MODE_PRIVATE);
        // A missing key yields null. An empty stored string is also treated as unset by the check
        // below.
        result.mUrl = preferences.getString("url_key", null);

        // set default url
        if (TextUtils.isEmpty(result.mUrl)) {
            // The default is resolved but not saved here, so every load without a saved URL reads
            // and resolves the settings value again.
            result.mUrl = Application.getInstance().getSettings().magazineSettings.baseUrl.get();
            // resolve placeholders for base URL
            result.resolvePlaceholders(context);
            Logger.e(TAG, "Base Magazine URL is not set");
        }
        return result;
    }

}

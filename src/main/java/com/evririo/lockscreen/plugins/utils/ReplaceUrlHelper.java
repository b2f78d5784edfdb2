/*
 * Substitutes device and identity values into the URL placeholders defined by UrlPatterns,
 * honoring a stored consent choice for URLs carrying the ct-request-user-consent=true flag. The
 * choice lives in default SharedPreferences as an enum ordinal, and each helper loads it in its
 * constructor and caches it in permission. Flagged URLs get real or default values according to
 * that choice and then lose the flag; unflagged URLs always get real values.
 */
package com.evririo.lockscreen.plugins.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.Application;

import java.util.regex.Pattern;

public class ReplaceUrlHelper {

    private static final String TAG = ReplaceUrlHelper.class.getSimpleName();

    /**
     * Matches the flag only when it ends the URL or is followed by & or ; (consumed) or # (kept by
     * the lookahead), so "p?ct-request-user-consent=true&a=1" becomes "p?a=1".
     */
    private final static Pattern consentFlagPattern = Pattern.compile("ct-request-user-consent=true($|[&;]|(?=#))");

    public enum UserOperatorPermission {
        USER_ALLOWED,
        USER_DISALLOWED,
        USER_MADE_NO_CHOICE
    }

    private UserOperatorPermission permission;

    private ReplaceUrlHelper() {
        loadPermission();
    }


    /**
     * Returns a new helper on every call, so each instance reflects the preference value stored at
     * that moment.
     */
    public static ReplaceUrlHelper getInstance() {
        return new ReplaceUrlHelper();
    }

    public boolean isConsentUndecided(String url) {
        // Reloads the stored choice instead of using the cached field, so a choice saved through
        // another instance is seen.
        return hasConsentFlag(url) && loadPermission() == UserOperatorPermission.USER_MADE_NO_CHOICE;
    }


    public boolean needsUserDataReplacement(String url){
        // For example, a flagged URL with USER_DISALLOWED gives false, while an unflagged URL
        // containing CT_USERINFO_MCC gives true.
        return (hasConsentFlag(url) && permission == UserOperatorPermission.USER_ALLOWED) ||
                (urlWithParams(url) && !hasConsentFlag(url));
    }

    public boolean hasConsentFlag(String url){
        return url.contains("ct-request-user-consent=true");
    }

    public boolean urlWithParams(String url) {
        return UrlPatterns.urlWithParams(url);
    }



    private void savePermission(UserOperatorPermission savedPermission){
        permission = savedPermission;

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("user_operator_data_permission", permission.ordinal());
        editor.apply();
    }

    private UserOperatorPermission loadPermission(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        // The stored int indexes values() directly, so it must be a valid ordinal and the constant
        // order must not change. With nothing stored, it falls back to USER_MADE_NO_CHOICE.
        permission = UserOperatorPermission.values()[preferences.getInt("user_operator_data_permission", UserOperatorPermission.USER_MADE_NO_CHOICE.ordinal())] ;
        return permission;
    }

    @WorkerThread
    public String replaceUserData(String url) {
        if( hasConsentFlag(url)){
            return replaceWithPermission(url);
        }else {
            return replacePatterns(url, UrlPatterns.values());
        }
    }

    private String replaceWithPermission(String url){
        String result = url;
        for (UrlPatterns pattern : UrlPatterns.values()) {
            if (result.contains(pattern.getPattern())) {
                // Uses the cached permission. USER_DISALLOWED and USER_MADE_NO_CHOICE both get the
                // unencoded default value.
                if(permission == UserOperatorPermission.USER_ALLOWED){
                    result = result.replace(pattern.getPattern(), pattern.getEncodedUserData());
                }else{
                    result =  result.replace(pattern.getPattern(), pattern.getDefaultData());
                }
            }
        }
        //strip the consent flag
        return consentFlagPattern.matcher(result).replaceAll("");
    }

    public String replacePatterns(String url, UrlPatterns... patterns){
        String result = url;
        for (UrlPatterns pattern : patterns) {
            // The contains check skips computing a value when its placeholder is absent; replace
            // then swaps every occurrence.
            if (result.contains(pattern.getPattern())) {
                result = result.replace(pattern.getPattern(), pattern.getEncodedUserData());
            }
        }
        return result;
    }

    public void setPermission(UserOperatorPermission savedPermission) {
        permission = savedPermission;
        savePermission(permission);
    }
}

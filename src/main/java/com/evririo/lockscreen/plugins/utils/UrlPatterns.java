/*
 * Defines each URL placeholder token together with how its value is produced. getUserData reads
 * device, identity or app data, getDefaultData gives the fallback, and getEncodedUserData
 * URL-encodes the value in UTF-8. Several constants fall back to the default when a runtime
 * permission is missing or the value is empty or unavailable. The static urlWithParams helpers
 * report whether a URL holds any token, and ReplaceUrlHelper walks values() in declaration order
 * to substitute them.
 */
package com.evririo.lockscreen.plugins.utils;

import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;
import com.evririo.lockscreen.utils.transport.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public enum UrlPatterns {

    MCC("CT_USERINFO_MCC") {
        @Override
        public String getUserData(){
            String mccString = AppUtils.getMcc();
            // An empty MCC falls back to the MCC_default_value resource; MNC below follows the
            // same rule with its own resource.
            return mccString.isEmpty() ? getDefaultData() : mccString;
        }

        @Override
        public String getDefaultData() {
            return Application.getInstance().getResources().getString(R.string.MCC_default_value);
        }
    },
    MNC("CT_USERINFO_MNC") {
        @Override
        public String getUserData(){
            String mncString = AppUtils.getMnc();
            return mncString.isEmpty() ? getDefaultData() : mncString;
        }

        @Override
        public String getDefaultData() {
            return Application.getInstance().getResources().getString(R.string.MNC_default_value);
        }
    },
    CELL_ID("CT_USERINFO_CELL_ID") {
        @Override
        public String getUserData(){
            // Without ACCESS_COARSE_LOCATION the cell id is not read at all. A returned "-1" is
            // also treated as unavailable.
            if (!PermissionChecker.getInstance().hasPermission(PermissionsGroup.ACCESS_COARSE_LOCATION)) {
                return getDefaultData();
            }
            String cellIdString = AppUtils.getCellId();
            return cellIdString.equals("-1") ? getDefaultData() : cellIdString;
        }

        @Override
        public String getDefaultData(){
            return Application.getInstance().getResources().getString(R.string.CELL_ID_default_value);
        }
    },
    UA("CT_USERINFO_UA") {
        @Override
        public String getUserData(){
            // Reads the http.agent system property, which holds the platform's default HTTP user
            // agent.
            return System.getProperty("http.agent");
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    IMEI("CT_USERINFO_IMEI") {
        @Override
        public String getUserData(){
            // IMEI, ECAID and STANDART_REQ each check READ_PHONE_STATE first and return their
            // default without it.
            if (!PermissionChecker.getInstance().hasPermission(PermissionsGroup.READ_PHONE_STATE)) {
                return getDefaultData();
            }
            return IdentityManager.getInstance().getImei();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    SOURCE("CT_USERINFO_SOURCE") {
        @Override
        public String getUserData(){
            return Application.getInstance().getPackageName();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    ANDROID_ADVERTISER_ID("CT_USERINFO_AID") {
        @Override
        public String getUserData(){
            String aid = IdentityManager.getInstance().getAid();
            // An empty advertiser id falls back to the AID_default_value resource.
            return aid.isEmpty() ? getDefaultData() : aid;
        }

        @Override
        public String getDefaultData(){
            return Application.getInstance().getResources().getString(R.string.AID_default_value);
        }
    },
    EAID("CT_USERINFO_EAID") {
        @Override
        public String getUserData(){
            return IdentityManager.getInstance().getEaid();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    ECAID("CT_USERINFO_ECAID") {
        @Override
        public String getUserData(){
            if (!PermissionChecker.getInstance().hasPermission(PermissionsGroup.READ_PHONE_STATE)) {
                return getDefaultData();
            }
            return IdentityManager.getInstance().getEcaid();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    MAC("CT_USERINFO_MAC") {
        @Override
        public String getUserData(){
            return IdentityManager.getInstance().getMac();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    OOF("CT_USERINFO_OOF") {
        @Override
        public String getUserData(){
            // A null opt-out value yields the default; otherwise its toString form is used.
            return IdentityManager.getInstance().getOptOut() != null ? IdentityManager.getInstance().getOptOut().toString() : getDefaultData();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    SUID("CT_USERINFO_SUID") {
        @Override
        public String getUserData(){
            return IdentityManager.getInstance().getSuid();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    STANDART_REQ("CT_USERINFO_STANDARD_REQ") {
        @Override
        public String getUserData(){
            if (!PermissionChecker.getInstance().hasPermission(PermissionsGroup.READ_PHONE_STATE)) {
                return getDefaultData();
            }
            // Joins every transport parameter as name=value& without encoding, so pairs a=1 and
            // b=2 give "a=1&b=2&", with a trailing separator.
            StringBuilder sb = new StringBuilder();
            for (NameValuePair pair : IdentityManager.getInstance().getTransportParams()){
                sb.append(pair.getName()).append("=").append(pair.getValue()).append("&");
            }
            return sb.toString();
        }

        // Overrides the base encoding, which would encode the whole joined string and turn & and =
        // into escapes. Here only each value is encoded, and each pair gets a leading &, so pairs
        // a="1 2" and b=x give "&a=1+2&b=x". Names are appended as they are.
        @Override
        public String getEncodedUserData(){
            if (!PermissionChecker.getInstance().hasPermission(PermissionsGroup.READ_PHONE_STATE)) {
                return getDefaultData();
            }
            StringBuilder sb = new StringBuilder();
            for (NameValuePair pair : IdentityManager.getInstance().getTransportParams()){
                try {
                    sb.append("&").append(pair.getName()).append("=").append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    Logger.e("UrlPatterns", "getEncodedUserData", e);
                }
            }
            return sb.toString();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    /**
     * CT_USERINFO_VERSION is a prefix of CT_USERINFO_VERSIONCODE, so this constant must stay
     * before VERSION_NAME. Loops over values() then replace the longer token first; otherwise
     * VERSION_NAME would match inside it and leave a stray CODE behind.
     */
    VERSION_CODE("CT_USERINFO_VERSIONCODE") {
        @Override
        public String getUserData(){
            return String.valueOf(Application.getInstance().getAppInfo().getVersionCode());
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    VERSION_NAME("CT_USERINFO_VERSION") {
        @Override
        public String getUserData(){
            return Application.getInstance().getAppInfo().getVersionName();
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },
    TYPE("CT_USERINFO_TYPE") {
        @Override
        public String getUserData(){
            return Application.getInstance().getResources().getString(R.string.product_type);

        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },

    DEVICE_YEARCLASS("CT_DEVICE_YEARCLASS") {
        @Override
        public String getUserData(){
            return String.valueOf(Application.getInstance().getDeviceYearClass());

        }

        @Override
        public String getDefaultData(){
            return "";
        }
    },

    CACHE_BUSTER("CT_CACHE_BUSTER") {
        @Override
        public String getUserData(){
            // Read anew on every call, so each substitution gets the current millisecond time.
            return String.valueOf(System.currentTimeMillis());
        }

        @Override
        public String getDefaultData(){
            return "";
        }
    };

    /**
     * The literal token searched for in URLs, fixed per constant at construction.
     */
    private String mPattern;

    UrlPatterns(String pattern) {
        mPattern = pattern;
    }

    public String getPattern() {
        return mPattern;
    }

    public static boolean urlWithParams(String url){
        // Scans all constants in declaration order and stops at the first token found anywhere in
        // the URL.
        boolean result = false;
        for (UrlPatterns pattern : UrlPatterns.values()) {
            if (url.contains(pattern.getPattern())) {
                result = true;
                break;
            }
        }
        return result;
    }

    public static boolean urlWithParams(String url, UrlPatterns... patterns){
        // Same scan limited to the given constants; with no arguments it returns false.
        boolean result = false;
        for (UrlPatterns pattern : patterns) {
            if (url.contains(pattern.getPattern())) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * UTF-8 URL encoding turns spaces into + and reserved characters into percent escapes, so "a
     * b&c" becomes "a+b%26c". If encoding fails, the empty string is returned.
     */
    @WorkerThread
    public String getEncodedUserData() {
        String result = "";
        try {
            result = URLEncoder.encode(getUserData(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger.e("UrlPatterns", "getEncodedUserData", e);
        }
        return result;
    }

    /**
     * Fallback value used when consent is not granted or the real value is unavailable;
     * ReplaceUrlHelper substitutes it without encoding.
     */
    public abstract String getDefaultData();

    @WorkerThread
    abstract String getUserData();

}

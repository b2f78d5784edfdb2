/*
 * Lists the placeholder tokens that can appear in source URLs and, for each one, how to get the
 * value that replaces it. The values are device and app identifiers, the user agent, an opt-out
 * flag, the device year class, the system locale and two string resources. getEncodedUserData
 * returns the value URL-encoded as UTF-8, ready to put into a query string.
 */
package com.evririo.lockscreen.mznotifications.utils;

import android.content.Context;
import android.content.res.Resources;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.IdentityManager;
import com.facebook.device.yearclass.YearClass;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public enum UrlPatterns {
    
    UA("CT_USERINFO_UA") {
        @Override
        public String getUserData(final Context context) {
            // Reads the VM's http.agent system property.
            return System.getProperty("http.agent");
        }
    },
    IMEI("CT_USERINFO_IMEI") {
        @Override
        public String getUserData(final Context context) {
            return IdentityManager.getInstance().getImei();
        }
    },
    SOURCE("CT_USERINFO_SOURCE") {
        @Override
        public String getUserData(final Context context) {
            return context.getPackageName();
        }
    },
    ANDROID_ADVERTISER_ID("CT_USERINFO_AID") {
        @Override
        public String getUserData(Context context) {
            return IdentityManager.getInstance().getAid();
        }
    },
    EAID("CT_USERINFO_EAID") {
        @Override
        public String getUserData(Context context) {
            return IdentityManager.getInstance().getEaid();
        }
    },
    ECAID("CT_USERINFO_ECAID") {
        @Override
        public String getUserData(Context context) {
            return IdentityManager.getInstance().getEcaid();
        }
    },
    MAC("CT_USERINFO_MAC") {
        @Override
        public String getUserData(Context context) {
            return IdentityManager.getInstance().getMac();
        }
    },
    OOF("CT_USERINFO_OOF") {
        @Override
        public String getUserData(Context context) {
            // A null flag becomes an empty string; otherwise the value is "true" or "false".
            Boolean isOptOut = IdentityManager.getInstance().getOptOut();
            return isOptOut != null ? isOptOut.toString() : "";
        }
    },
    DEVICE_YEARCLASS("CT_DEVICE_YEARCLASS") {
        @Override
        public String getUserData(Context context) {
            // YearClass maps the device hardware to a year, which is sent as decimal text.
            int devYearClass = YearClass.get(context);
            return String.valueOf(devYearClass);
        }
    },
    DEVICE_LOCALE("CT_DEVICE_LOCALE") {
        @Override
        public String getUserData(Context context) {
            // Reads from the system-wide Resources configuration rather than from the passed
            // Context's resources.
            Locale appLocale = AppUtils.getLocale(Resources.getSystem().getConfiguration());
            return appLocale.toString();
        }
    },
    PUBLISHER_ID("CT_INTERNAL_PUBLISHER_ID") {
        @Override
        public String getUserData(Context context) {
            // Publisher id and activation key come from string resources, so they vary with the
            // build's resources, not with the device.
            return context.getString(R.string.magazine_sdk_publisher_id);
        }
    },
    ACTIVATION_KEY("CT_INTERNAL_ACTIVATION_KEY") {
        @Override
        public String getUserData(Context context) {
            return context.getString(R.string.magazine_sdk_activation_key);
        }
    };
    
    /**
     * The literal token, such as CT_USERINFO_UA, that a URL carries to ask for this value.
     */
    private String mPattern;
    
    UrlPatterns(final String pattern) {
        this.mPattern = pattern;
    }
    
    public String getPattern() {
        return mPattern;
    }
    
    /**
     * Package-private; each constant supplies the raw, unencoded value.
     */
    abstract String getUserData(final Context context);
    
    public String getEncodedUserData(final Context context) {
        String result = "";
        try {
            // Encoding turns spaces into "+" and reserved characters into %XX escapes, so "a b&c"
            // becomes "a+b%26c".
            result = URLEncoder.encode(getUserData(context), "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch is not expected to run; if it did, the
            // empty string would be returned.
            e.printStackTrace();
        }
        return result;
    }
}

/*
 * Turns the activity that handles a link into a short browser code for statistics. Known package
 * names map to fixed numbers, unknown packages are split into system and non-system apps, and a
 * suffix marks whether the link was bad.
 */
package com.evririo.lockscreen.statistics;

import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Resolves browser id by package name
 */
public final class BrowserIdResolver {

    /**
     * Filled lazily on first use; package variants such as beta and dev builds share one code.
     */
    private static final HashMap<String, String> browserIds = new HashMap<>();

    /**
     * Synchronized together with the isEmpty check, so concurrent first callers fill the map only
     * once; later calls just return it.
     */
    private static synchronized Map<String, String> getBrowserIds() {
        if (browserIds.isEmpty()) {
            browserIds.put("com.android.chrome", "1");
            browserIds.put("com.chrome.beta", "1");
            browserIds.put("com.chrome.dev", "1");
            browserIds.put("com.google.android.apps.chrome", "1");
            browserIds.put("webexplorer.amazing.speed", "3");
            browserIds.put("com.dolphin.web.browser.android", "4");
            browserIds.put("mobi.mgeek.TunnyBrowser", "4");
            browserIds.put("com.opera.mini.native", "5");
            browserIds.put("com.opera.mini.native.beta", "5");
            browserIds.put("org.mozilla.firefox", "6");
            browserIds.put("org.mozilla.firefox_beta", "6");
            browserIds.put("com.UCMobile.intl", "7");
            browserIds.put("mark.via.gp", "8");
            browserIds.put("fast.explorer.web.browser", "9");
            browserIds.put("com.ksmobile.cb", "10");
            browserIds.put("nu.tommie.inbrowser", "11");
            browserIds.put("nu.tommie.inbrowser.beta", "11");
            browserIds.put("com.yandex.browser", "12");
            browserIds.put("com.yandex.browser.beta", "12");
            browserIds.put("com.yandex.browser.alpha", "12");
            browserIds.put("com.opera.browser", "13");
            browserIds.put("com.opera.browser.beta", "13");
            browserIds.put("com.jcgames.quickbrowser", "14");
        }
        return browserIds;
    }

    /**
     * @param app   ActivityInfo of the browser, may be {@code null}
     * @param badUrl selects the "_2" suffix instead of "_1"
     * @return the browser code with its suffix
     */
    @NonNull
    public static String getBrowserCode(@Nullable ActivityInfo app, boolean badUrl) {
        String code;
        // No activity gives 99, so a null app with badUrl true returns "99_2".
        if (app == null) {
            code = "99";
        } else if ((code = getBrowserIds().get(app.packageName)) == null) {
            // Unlisted packages fall back on the FLAG_SYSTEM bit: a system image browser gives
            // "15" and any other "90", while a listed package like com.opera.browser with badUrl
            // false gives "13_1".
            if ((app.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                code = "15";
            } else {
                code = "90";
            }
        }
        return code + "_" + (badUrl ? "2" : "1");
    }
}

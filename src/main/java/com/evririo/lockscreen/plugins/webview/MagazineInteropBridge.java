/*
 * Exposes three methods to the magazine page's JavaScript: an event hook that only logs, plus a
 * setter and a getter for the push-notification opt-in. The opt-in is stored in the default shared
 * preferences under a key taken from string resources. Because the key is read on each call, the
 * page and any other code using that key see the same stored value. A main-looper Handler is
 * created with this class as its callback, which declines every message.
 */
package com.evririo.lockscreen.plugins.webview;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.utils.Logger;

/**
 * JS-to-native bridge exposed to the magazine web page through its @JavascriptInterface methods.
 */
public class MagazineInteropBridge implements Handler.Callback {

  private static final String TAG = MagazineInteropBridge.class.getCanonicalName();

    private Context mContext;
    private Handler mHandler;
    private ILockScreenPlugin mPlugin;

    public MagazineInteropBridge (final Context context, final ILockScreenPlugin plugin) {
        mContext = context;
        mPlugin = plugin;
        mHandler = new Handler(Looper.getMainLooper(), this);
    }

    /**
     * Every event gets an empty string back, and its payload is not read.
     */
    @JavascriptInterface
    public String onInteropEvent (final String eventName, final String event) {
        Logger.d(TAG, "Magazine interop bridge was triggered with event name: " + eventName);
        return "";
    }

    @JavascriptInterface
    public void setNotificationsEnabled (final boolean isEnabled) {
        final SharedPreferences defaultSharedPreferences = getSharedPreferences();
        final String key = mContext.getString(R.string.push_messaging_user_enable_notifications_key);

        // apply writes to disk asynchronously, but the in-memory value updates at once, so a read
        // straight after already sees it.
        defaultSharedPreferences
                .edit()
                .putBoolean(key, isEnabled)
                .apply();
    }

    @JavascriptInterface
    public boolean isNotificationEnabled () {
        final SharedPreferences defaultSharedPreferences = getSharedPreferences();

        final String key = mContext.getString(R.string.push_messaging_user_enable_notifications_key);
        final String value = mContext.getString(R.string.push_messaging_user_enable_notifications_default);

        // The default comes from a string resource. Boolean.parseBoolean gives true only for
        // "true" in any letter case, and anything else yields false.
        return defaultSharedPreferences.getBoolean(key, Boolean.parseBoolean(value));
    }

    private SharedPreferences getSharedPreferences () {
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    @Override
    public boolean handleMessage (final Message msg) {
        return false;
    }
}

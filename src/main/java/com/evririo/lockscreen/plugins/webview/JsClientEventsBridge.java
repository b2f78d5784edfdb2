package com.evririo.lockscreen.plugins.webview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.utils.KeepClass;

/**
 * Javascript Bridge for various client-specific events.
 *
 */
public class JsClientEventsBridge implements Handler.Callback, KeepClass {
    /**
     * Starter Client Events Bridge Name.
     */
    public static final String NAME = "StartClientEventsBridge";

    private final int TRIGGER_INTERSTITIAL_WHAT = 1;

    private Context mContext;
    private Handler mHandler;
    private ILockScreenPlugin mPlugin;

    private final InterstitialsManager interstitialsManager;

    public JsClientEventsBridge(final Context context, final ILockScreenPlugin plugin) {
        mContext = context;
        mPlugin = plugin;
        mHandler = new Handler(Looper.getMainLooper(), this);

        interstitialsManager = InterstitialsManager.getInstance(mContext);
    }

    @JavascriptInterface
    public void triggerInterstitial() {
        mHandler.sendEmptyMessage(TRIGGER_INTERSTITIAL_WHAT);
    }

    /**
     * Checks whether the native interstitial is active for the current plugin
     * @return <code>true</code> if the native interstitial is active for the current plugin
     */
    @JavascriptInterface
    public boolean isNativeInterstitialActive() {
        return interstitialsManager.hasPluginAd(mPlugin);
    }

    /**
     * Checks how many times an interstitial was displayed for the current plugin
     * @return the number of times an interstitial was displayed for the current plugin
     */
    @JavascriptInterface
    public int getDisplayedAds() {
        if (mPlugin instanceof WebViewPlugin) {
            return ((WebViewPlugin) mPlugin).getDisplayedInterstitialAds();
        }
        return 0;
    }

    /**
     * Provides information about the device
     * @return the year class of the device
     */
    @JavascriptInterface
    public int getDeviceYearClass() {
        return com.facebook.device.yearclass.YearClass.get(mContext);
    }

    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(final Message msg) {
        if (msg.what == TRIGGER_INTERSTITIAL_WHAT) {
            interstitialsManager.handlePluginEvent(mPlugin, "starterJSTrigger");
            return true;
        }
        return false;
    }
}

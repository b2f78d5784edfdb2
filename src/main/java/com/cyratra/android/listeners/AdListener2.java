/*
 * Callback interface for ad events: load success, load failure with an error string, click, open,
 * close and leaving the app.
 */
package com.cyratra.android.listeners;

public interface AdListener2 {

    /**
     * 广告加载成功时回调。
     */
    public void onAdLoaded();

    /**
     * 当广告请求失败时运行。
     */
    public void onAdFailedToLoad(String error);

    /**
     * 当用户点击广告。
     */
    public void onAdClicked();
    
    /**
     * 广告打开时回调。
     */
    public void onAdOpened();
    
    /**
     * 广告关闭时回调。
     */
    public void onAdClosed();
    
    /**
     * 离开应用时回调。
     */
    public void onAdLeftApplication();
}

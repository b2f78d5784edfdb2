package com.evririo.lockscreen.viewbinding;

/**
 * Base of a dynamic theme's view wrapper; the lock screen hands it the back key.
 */
public class BaseViewWrap {

    /**
     * Does nothing unless the theme handles the back key.
     */
    public void onBackPressed() {
    }
}

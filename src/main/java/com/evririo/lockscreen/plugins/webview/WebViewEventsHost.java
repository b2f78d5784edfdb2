/*
 * Holds a web view's event adapter, replaceable through the setter.
 */
package com.evririo.lockscreen.plugins.webview;

public interface WebViewEventsHost {

    void setEventsListener(WebViewEventAdapter listener);

    WebViewEventAdapter getEventsListener();

}

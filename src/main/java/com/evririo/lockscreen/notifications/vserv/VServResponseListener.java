package com.evririo.lockscreen.notifications.vserv;

/**
 * Callback that receives either a raw response string or a failure message.
 */
public interface VServResponseListener {

    void onSuccess(String response);

    void onFailure(String message);
}

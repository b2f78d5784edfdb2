package com.brilerex.plugin.js;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.KeepClass;

/**
 * Lets a page of the in-app browser ({@code SMSSender} in JavaScript) offer a text message: it opens the user's
 * messaging app with the number and text filled in, for the user to send.
 */
public class SMSSender implements KeepClass {

    @JavascriptInterface
    public void sendSms(String number, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        intent.putExtra("sms_body", message);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Application.getInstance().startActivity(intent);
    }
}

/*
 * Receives a web view's form-resubmission prompt with both reply messages.
 */
package com.evririo.lockscreen.plugins.webview;

import android.os.Message;

interface FormResubmissionCallback {

    void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend);
}

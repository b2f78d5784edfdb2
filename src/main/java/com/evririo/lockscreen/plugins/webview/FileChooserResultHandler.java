/*
 * Forwards the result of a file-picker activity to whichever web view chooser callback was
 * supplied, preferring the multi-URI form when both are set.
 */
package com.evririo.lockscreen.plugins.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

public class FileChooserResultHandler {

    /**
     * Only one of the two callbacks is used per result, and either may be null.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private ValueCallback<Uri> uploadMsgCallback;

    public FileChooserResultHandler(@Nullable final ValueCallback<Uri[]> filePathCallback,
                                    @Nullable final ValueCallback<Uri> uploadMsgCallback) {
        this.filePathCallback = filePathCallback;
        this.uploadMsgCallback = uploadMsgCallback;
    }

    public void onFileChooserResult(final int resultCode, final Intent data) {

        // parseResult gives null for a cancelled pick. Passing null on still ends the pending
        // request. The older chooser form takes a single URI.
        if (filePathCallback != null) {
            final Uri[] uris = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            filePathCallback.onReceiveValue(uris);
        } else if (uploadMsgCallback != null) {
            // Any result other than RESULT_OK, or a missing intent, yields null rather than a URI.
            uploadMsgCallback.onReceiveValue(resultCode == Activity.RESULT_OK && data != null ? data.getData() : null);
        }
    }
}

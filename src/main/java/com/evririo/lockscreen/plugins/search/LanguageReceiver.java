/*
 * Reads the speech-recognition language codes and their display names from an ordered broadcast's
 * result extras, then passes both lists to a listener registered through setCallback. A list keeps
 * its earlier value when its key is missing, and either list may be null if it was never received.
 */
package com.evririo.lockscreen.plugins.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.lang.ref.WeakReference;
import java.util.List;

public class LanguageReceiver extends BroadcastReceiver {

    /**
     * Held weakly so this receiver does not keep the listener alive; a listener that has been
     * collected is skipped.
     */
    private WeakReference<LanguagesCallback> callbackRef;

    private List<String> supportedLanguages;
    private List<String> supportedLanguageNames;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passing true creates an empty bundle when none exists, so res is never null.
        Bundle res = getResultExtras(true);

        if (res.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
            this.supportedLanguages = res.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
        }

        if (res.containsKey("android.speech.extra.SUPPORTED_LANGUAGE_NAMES")) {
            this.supportedLanguageNames = res.getStringArrayList("android.speech.extra.SUPPORTED_LANGUAGE_NAMES");
        }

        if (this.callbackRef != null) {
            LanguagesCallback callback = this.callbackRef.get();
            if (callback != null) {
                callback.onLanguagesReceived(this.supportedLanguages, this.supportedLanguageNames);
            }
        }
    }

    public void setCallback(LanguagesCallback callback) {
        callbackRef = new WeakReference<LanguagesCallback>(callback);
    }

    public interface LanguagesCallback {
        public void onLanguagesReceived(List<String> supportedLanguages, List<String> supportedLanguageNames);
    }
}

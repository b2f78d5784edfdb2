/*
 * Stand-in for the recommendation SDK's Placement widget (its source is not in the tree and no registry serves
 * it): the view that the mediation adapters put into a banner. It is an ad widget and there is no ad service
 * here, so load() ends, as the SDK reports it, with onAdFailedToLoad.
 */
package com.cyratra.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.cyratra.android.listeners.AdListener2;

import java.util.HashMap;
import java.util.Map;

public class Placement extends FrameLayout {

    private final Map<String, String> properties = new HashMap<>();
    private final Map<String, String> extras = new HashMap<>();
    private AdListener2 listener;
    private String source;

    public Placement(Context context) {
        super(context);
    }

    public void setListener(AdListener2 listener) {
        this.listener = listener;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setExtras(Map<String, String> extras) {
        this.extras.clear();
        if (extras != null) {
            this.extras.putAll(extras);
        }
    }

    public void setProperty(String key, String value) {
        properties.put(key, value);
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdFailedToLoad("no fill (source " + source + ")");
                }
            }
        });
    }
}

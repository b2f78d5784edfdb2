/*
 * Binds items exactly as Template1Adapter does, but inflates plugin_recommendation and gives each
 * item the callback's width and height instead of a full-width, wrap-content row.
 */
package com.evririo.lockscreen.plugins.external.templates;

import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.go.R;

public class RecommendationAdapter extends Template1Adapter {

    public RecommendationAdapter(String uri) {
        // The String becomes the source name reported with clicks.
        super(uri);
        layoutId = R.layout.plugin_recommendation;
    }

    /**
     * Sizes the item to the width and height of the callback.
     */
    @Override
    protected void setItemLayoutParams(View convertView) {
        convertView.setLayoutParams(new ViewGroup.LayoutParams(getCallback().getWidth(), getCallback()
                .getHeight()));
    }
}

/*
 * Slider child whose header text appears only in the Carousel view type, showing the given package
 * name on a fixed background color. All other view types hide the header. If the layout has no
 * header view, nothing is changed.
 */
package com.evririo.lockscreen.plugins.rss;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;

public class RssHeaderView extends PluginSliderChild {

    public RssHeaderView(final Context context, final String packageName,
                         LockerActivity.PluginViewType pluginViewType) {
        super(context, true);

        setupHeader(context, packageName, pluginViewType);
    }

    private void setupHeader(final Context context, final String packageName,
                             LockerActivity.PluginViewType pluginViewType) {
        // contentView comes from the superclass, so it must already be set up by the super
        // constructor before this runs.
        TextView header = (TextView) contentView
                .findViewById(R.id.default_screen_header_text);

        if (null != header) {
            if (LockerActivity.PluginViewType.Carousel == pluginViewType) { // show header for carousel
                header.setVisibility(View.VISIBLE);
                header.setText(packageName);
                header.setBackgroundColor(ContextCompat.getColor(context, R.color.rss_appetizer_bkg));
            } else { // hide header for other view types
                header.setVisibility(View.GONE);
            }
        }
    }
}

/*
 * Static helpers that build the views a plugin shows in the slider, plus its last-update label.
 * None of them keep state. Only createAnimatedImageView and getLastUpdateText read shared app
 * state, namely the current slider panel and the connectivity receiver.
 */
package com.evririo.lockscreen.plugins;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.ui.sliderPlugin.AnimatedImageView;
import com.evririo.lockscreen.ui.sliderPlugin.ImageSliderPlugin;

public class PluginViewFactory {
    public static View createAnimatedImageView(Context context, int animatedChildHeight) {
        View view = new AnimatedImageView(context);

        if (animatedChildHeight != 0) { // 0 means: take the height of the slider panel's active child
            view.setMinimumHeight(animatedChildHeight);
        } else if (LockerActivity.getSliderPanel() != null) {
            view.setMinimumHeight(LockerActivity.getSliderPanel().getActiveChildHeight());
        }
        return view;
    }

	public static ImageSliderPlugin createSliderChild(Context context) {
		return new ImageSliderPlugin(context, true);
	}

    public static View createLoadingView(Context context) {
        // The root is null, so the inflated layout is returned unattached for the caller to add.
        View loadingScreen = LinearLayout.inflate(context, R.layout.loading_data, null);
        TextView loadingTV = (TextView) loadingScreen.findViewById(R.id.default_screen_text);
        loadingTV.setText(context.getString(R.string.plugin_no_connection));
        return loadingScreen;
    }

    public static String getLastUpdateText(Context c, Long timeStamp) {
        final String lastUpdateString;
        // A null, zero or negative timestamp counts as never updated.
        if (timeStamp != null && timeStamp > 0) {
            lastUpdateString = c.getString(R.string.rss_last_update) + " ";
            // For a timestamp from today, only the time follows the label. Any other day uses the
            // default formatting with no flags.
            if (DateUtils.isToday(timeStamp)) {
                return lastUpdateString + DateUtils.formatDateTime(c, timeStamp, DateUtils.FORMAT_SHOW_TIME);
            } else {
                return lastUpdateString + DateUtils.formatDateTime(c, timeStamp, 0);
            }
        } else {
            // With no update yet, the text says loading when data is allowed and no connection
            // otherwise.
            return ConnectivityStateReceiver.getInstance().isDataAllowed() ? c.getString(R.string.plugin_loading) : c
                    .getString(R.string.plugin_no_connection);
        }
    }
}

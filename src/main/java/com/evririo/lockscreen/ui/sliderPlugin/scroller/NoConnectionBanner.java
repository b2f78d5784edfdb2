/*
 * Draws a connection-problem banner onto a canvas supplied by its owner, using a view inflated
 * without a parent. The owner calls onMeasure to size it, then draw on each frame. draw polls the
 * state holder, lays the banner out again only when the state has changed, and paints it only
 * while the state is not OK. Both public methods synchronize on the instance, so text and layout
 * updates do not interleave with drawing.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ConnectionState;
import com.evririo.lockscreen.plugins.ValueHolder;

/**
 * Alert banner which should be displayed in case of connection problems
 */
public class NoConnectionBanner {
    private final View bannerView;
    private final ValueHolder<ConnectionState> stateSource;
    /**
     * Starts as OK, so the first non-OK value read also sets the banner text.
     */
    private volatile ConnectionState connectionState = ConnectionState.OK;

    public NoConnectionBanner(ValueHolder<ConnectionState> stateSource, Context context) {
        this.stateSource = stateSource;
        bannerView = View.inflate(context, R.layout.no_connection_banner, null);
    }

    private void refreshState(int width) {
        ConnectionState newValue = stateSource.getValue();
        if( connectionState!=newValue) {
            connectionState = newValue;
            updateBanner(width);
        }
    }

    /**
     * Takes its height from the last measure pass; before onMeasure has run that height is 0, so
     * the banner has no visible area.
     */
    private synchronized void updateBanner(int width) {
        TextView tv = (TextView) bannerView.findViewById(R.id.no_connection_text);
        tv.setText(connectionState.getStringId());
        bannerView.layout(0, 0, width, bannerView.getMeasuredHeight());
    }

    private boolean hasConnectionProblem() {
        return (connectionState!= ConnectionState.OK);
    }

    public synchronized void draw(Canvas canvas, int width) {
        refreshState(width);
        if( hasConnectionProblem()) {
            canvas.save();
            // Limits painting to the banner's band at the top of the canvas.
            canvas.clipRect(0, 0, width, bannerView.getMeasuredHeight());
            bannerView.draw(canvas);
            canvas.restore();
        }
    }

    public synchronized void onMeasure(int width, int height) {
        bannerView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
        );
        updateBanner(width);
    }
}

package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.PluginViewFactory;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.child.DirectionalOffset;
import com.evririo.lockscreen.ui.child.ProgressAnimatedChild;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.sliderPlugin.scroller.SlidingViewAware;
import com.evririo.lockscreen.ui.touchHandling.ClickListener;
import com.evririo.lockscreen.ui.touchHandling.TouchGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

/**
 * Slider child that hosts the view provided by a plugin
 */
public class PluginSliderChild extends ProgressAnimatedChild implements SlidingViewAware {

    /** match-parent layout params applied to the content view */
    protected static final ViewGroup.LayoutParams matchParentParams =
            new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

    /** view provided by plugin */
    protected View contentView;
    /** handles touches: either the content view itself or a gesture detector
     * that reports clicks on the content */
    protected TouchHandler touchHandler;
    /** detection click gestures on provided content */
    protected TouchGestureDetector<SceneChild> gestureHandler;
    /** text to be shown inside of view. used to inform about 
     * current state of plugin's content: "no Internet connection", "loading", etc */
    private TextView statusText;

    /** to be notififed on click of visible content */
    protected ClickListener<SceneChild> clickListener;

    /** additional overlay that hosted in slider */
    protected Showable overlay;

    /** horizontal translation computed from the current progress */
    protected int translationX = 0;
    /** Children are animated by default. 
     * Note: view does not move when disabled */
    protected boolean animated = true;

    /** Child offset over progress */
    protected DirectionalOffset progressCurve = new DirectionalOffset();



    /**
     * @param context
     * @param contentView
     */
    public PluginSliderChild(Context context, View contentView) {
        super(context, 0);
        setContentView(contentView);
    }

    /**
     * Constructor
     * @param context 
     * @param showLoading if slider shows loading child on init
     */
    public PluginSliderChild(Context context, boolean showLoading) {
        super(context, 0);

        //  create & bind content view to slider
        final View view = PluginViewFactory.createAnimatedImageView(context, mHeight);
        setContentView(view);
        bindStatusText(R.id.default_screen_text);
        if (showLoading) {
            // Shows either the loading or the no-connection text, depending on whether data is
            // currently allowed. Nothing is shown if the content has no default_screen_text view.
            showLoadingState(ConnectivityStateReceiver.getInstance().isDataAllowed());
        }
    }

    /**
     * @param animated {@code true} if the content is translated according to progress
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    private void setContentView(final View view) {
        contentView = view;
        // Content that handles touch itself gets events directly. For any other content a gesture
        // detector turns taps into performClick on the content view, and only then is
        // gestureHandler created.
        if (contentView instanceof TouchHandler) {
            touchHandler = (TouchHandler)contentView;
        } else {
            gestureHandler = new TouchGestureDetector<>(mContext,this);
            gestureHandler.setClickListener(new ClickListener() {
                        @Override
                        public void onClick(Object view) {
                            onContentClick((SceneChild)view);
                        }
                        
                        public void onContentClick(SceneChild view) {
                            //route tap event to content as click
                            contentView.performClick();
                        }
                    });

            touchHandler = gestureHandler;
        }
    }

    @Override
    public synchronized void setProgressDirection(AbstractAnimatedChild.ProgressDirection direction) {
        super.setProgressDirection(direction);
        progressCurve.setDirection(direction);
    }

    /**
     * Click listener that will receive informaton about a click and self container of this object. 
     * @param clickListener
     */
    public void setClickListener(ClickListener<SceneChild> clickListener) {
        this.clickListener = clickListener;
        // Only for content that is not a TouchHandler, since gestureHandler exists only in that
        // case.
        if (gestureHandler != null) {
            gestureHandler.setClickListener(clickListener);
        }
        // clicks on the content view are reported to the listener with this child as source
        this.contentView.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PluginSliderChild.this.clickListener.onClick(PluginSliderChild.this);
                }
            });
    }
    /**
     * Sets the correct state text depending of network availability;
     * @param connectivity
     */
    public void showLoadingState(boolean connectivity) {
        if (connectivity) {
            setStatusText(getContext().getString(R.string.plugin_loading));
        } else {
            setStatusText(getContext().getString(R.string.plugin_no_connection));
        }
}

    /**
     * Detects a TextView inside the content and delegates UI tasks to it.
     * Note: Detects and stores ref to view with id specified in parameter.
     *       Expects that view will contain a TextView instance and no 
     *       reaction in case of null result
     * @param statusViewId
     */
    protected void bindStatusText(int statusViewId) {
        final View view = contentView.findViewById(statusViewId);
        if (view != null) {
            statusText = (TextView) view;
        }
    }

    /**
     * Sets the text of the status TextView, if one was bound
     * @param statusText
     */
    public void setStatusText(String statusText) {
        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }


    @Override
    public synchronized void onMeasure(int width, int height) {
        // assign to parent values
        this.mWidth = width;
        this.mHeight = height;
        // constraint content according to parent
        contentView.setLayoutParams(matchParentParams);
        // measure content and update local state
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(this.mWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(this.mHeight, View.MeasureSpec.EXACTLY));
        contentView.layout(0, 0, this.mWidth, this.mHeight);
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        canvas.save();

        if (animated) {
            // ensure up to date progress
            onAnimationFinished();
            canvas.translate(translationX, 0);
        }

        //ensure view content bounds are kept
        canvas.clipRect(0, 0, mWidth, mHeight);

        contentView.draw(canvas);
        if (overlay != null) {
            // overlay.show is called on every draw while an overlay is set.
            overlay.show();
        }
        canvas.restore();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        boolean isTouchProcessed=false;
        if (touchHandler != null) {
            // bring touch event into this child's coordinate system
            event.offsetLocation(-getX(), -getY());
            isTouchProcessed = touchHandler.onTouch(event);
        }
        return isTouchProcessed;
    }

    @Override
    public boolean isAnimated() {
        return false;
    }

    /**
     * Dispatches a click to the click listener if set, otherwise to the content view.
     * @return always {@code false}
     */
    public final boolean performClick() {
        if (clickListener != null) {
            clickListener.onClick(this);
        } else {
            contentView.performClick();
        }

        return false;
    }


    @Override
    public  void cancel() {
        super.cancel();
        // Cancelling also resets whatever touch handler was chosen in setContentView.
        if  (null!=touchHandler)
            touchHandler.cancel();
    }

    /**
     * Updates the horizontal translation from the current progress
     */
    @Override
    protected void onAnimationFinished() {
        // A non-zero layerIndex replaces the width as the distance scale. With layerIndex 0, width
        // 400 and an offset of 0.5, translationX becomes 200, truncated toward zero.
        int widthConstraint =(layerIndex!=0?layerIndex:mWidth);
        int x = (int)( widthConstraint *progressCurve.computeOffset(getProgress()));
        translationX = x;

    }

    @Override
    public void setSlidingView(Showable overlay) {
        this.overlay = overlay;
    }
}

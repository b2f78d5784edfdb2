package com.evririo.lockscreen.ui.sliderPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.ads.AdHolder;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.EnrichedInformation;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.OnSlideListener;
import com.evririo.lockscreen.plugins.ReaderPlugin;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.proximity.ProximityManager;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.ArrowView;
import com.evririo.lockscreen.ui.animation.ArrowOpacityAnimation;
import com.evririo.lockscreen.ui.animation.HandlerAnimationListener;
import com.evririo.lockscreen.ui.animation.TimedAnimator;
import com.evririo.lockscreen.ui.animation2.OpacityKeyframes;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.sliderPlugin.drawable.SwitchableDrawable;
import com.evririo.lockscreen.ui.touchHandling.ScrollListener;
import com.evririo.lockscreen.ui.utils.ImageSize;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.brilerex.plugin.util.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@code SliderChild} is responsible for controlling a group of elements most times associated with a single
 * {@link ILockScreenPlugin}. It's primarily a container for {@link ContentBlock} and {@link DescriptionBlock}.
 * <p/>
 * The state of a {@code SliderChild} might be:
 * <ul>
 * <li>{@link State#Collapsed} - depicted only as an icon on the side of the screen</li>
 * <li>{@link State#Expanded} - just like Collapsed state but with ContentBlock and DescriptionBlock visible</li>
 * <li>{@link State#Dragged} - the slider icon is being dragged</li>
 * <li>{@link State#Animated} - the icon is moving towards the Collapsed or Expanded state</li>
 * </ul>
 */
@SuppressLint("WrongCall")
public class SliderChild extends SceneChild implements SliderPanel.VisibilityListener, ScrollListener {

    private static final String TAG = SliderChild.class.getSimpleName();


    enum AnimationType {
        Collaps, Expand
    }

    private enum TouchState {
        None, Clicked, Dragged, Description, Content
    }

    public enum State {
        /**
         * Collapsed state when only the icon (and text) are shown
         */
        Collapsed,
        /**
         * There is a user drag event currently in progress.
         */
        Dragged,
        /**
         * The expand or collapse animation is running.
         */
        Animated,
        /**
         * The SliderChild is showing Draggable block and Content block
         */
        Expanded
    }
    public static enum Side {
        Left, Right
    }


    /**
     * Listener to position change notifications
     */
    protected interface PositionListener {
        /**
         * Position of the SliderChild has changed.
         *
         * @param x
         *            - x position
         * @param y
         *            - y position
         * @param currentAnimationType
         *            - animation type (Collapse | Expand)
         */
        void onSliderMoved(int x, int y, final AnimationType currentAnimationType);
    }


    /**
     * @return the scaled {@code ImageSize} of DraggableBlock for the given {@code resources}.
     */
    @NonNull
    public static ImageSize getDraggableBlockSize(@NonNull final Resources resources) {
        // The scale is read as a raw float from a dimension resource, and the results are
        // truncated, e.g. 100 px at scale 1.5 gives 150.
        final int height = (int) resources.getDimension(R.dimen.draggable_block_width);
        final int width = (int) resources.getDimension(R.dimen.draggable_block_height);
        final TypedValue typedValue = new TypedValue();
        resources.getValue(R.dimen.draggable_block_scale, typedValue, true);
        final float scale = typedValue.getFloat();
        return new ImageSize((int) (width * scale), (int) (height * scale));
    }


    private SliderChild.PositionListener positionListener;

    // The screen height
    private int screenHeight;

    // State
    private SliderChild.State state;
    // Position
    private int mStartX;

    private int mStartY;
    private int lastTouchX;
    protected int mScreenWidth;
    // The maximal width of the content (screen width - iconWidth)
    protected int mMaxWidth;
    protected ILockScreenPlugin mPlugin;
    protected SliderPluginView mDescriptionBlock = null;
    private int mStartPosition;
    private int mEndPosition;
    private long mStartTime;
    protected boolean slidingEnabled = true;
    private TouchState touchState = TouchState.None;
    protected SliderContainer slidingController = null;
    /**
     * Expand and collapse moves take 300 ms at constant speed.
     */
    private final TimedAnimator positionAnimation = new TimedAnimator(300L,
            new LinearInterpolator());
    private final OpacityKeyframes opacityAnimation = new OpacityKeyframes(null);
    private AnimationType animationType = null;
    /**
     * True between the open report in onExpand and the next collapse.
     */
    public boolean expandReported = false;
    protected List<SliderChildListener> listeners = new ArrayList<SliderChildListener>();
    /**
     * The direction of the latest touch move. onFling uses it to choose between expand and
     * collapse.
     */
    private Side dragSide = Side.Left;
    /**
     * The block holding logic for slider icon.
     */
    protected final DraggableBlock sliderIcon;
    /**
     * The content block shown when expanded.
     * May be {@code null} if content block is not used or not created yet.
     */
    private volatile ContentBlock contentBlock;
    /**
     * Set after an animated collapse and cleared when isAnimated() releases the content block.
     */
    private final AtomicBoolean pendingContentRelease = new AtomicBoolean(false);

    private AbstractBannerChild banner;

    private Typeface mTitleTypeface;

    private Typeface mDescTypeface;
    private boolean contentHidden;

    private final ProximityManager proximityManager;

    protected final boolean hasContentBlock;


    private ArrowView arrowView;

    @SuppressLint({ "NewApi", "WrongCall" })
    public SliderChild(final Context context, final SwitchableDrawable iconDrawable, final int inColor,
            final int screenHeigth, final int screenWidth, final boolean useContentBlock) {
        // Uses no change drawable and no banner, and WhitneyMedium for both title and description.
        this(context, iconDrawable, null, inColor, screenHeigth, screenWidth, useContentBlock, null, Typefaces.WhitneyMedium.getInstance(context), Typefaces.WhitneyMedium.getInstance(context));
    }

    /**
     * Creates a SliderChild for the given screen size.
     */
    public SliderChild(final Context context, final SwitchableDrawable iconDrawable, @Nullable final Drawable changeDrawable, final int inColor,
            final int screenHeigth, final int screenWidth, final boolean useContentBlock, final AbstractBannerChild banner, Typeface titleTypeface, Typeface descTypeface) {
        super(context,0);

        this.banner = banner;

        mTitleTypeface = titleTypeface;

        mDescTypeface = descTypeface;

        proximityManager = Application.getInstance().getService(ProximityManager.class);
        final int timeout = Application.getInstance().getSettings().specialConfig.starterCloseTimeoutMillis.get().intValue();

        this.state = State.Collapsed;
        hasContentBlock = useContentBlock;
        // The subclass hook runs before sliderIcon and the description block exist, so it must not
        // use them.
        initViews();

        // The draggable icon is created for every SliderChild
        sliderIcon = new DraggableBlock(context, iconDrawable, changeDrawable, inColor, this, getDraggableBlockSize(context
                .getResources()));
        // Must run after sliderIcon exists, because mMaxWidth subtracts the icon width. It must
        // also run before initDescriptionBlock and initSlidingController, which read mMaxWidth and
        // mScreenWidth. At this point slidingController is still null and there is no plugin or
        // content block yet, so only the sizes take effect.
        updateScreenSize(true, screenWidth, screenHeigth);
        initDescriptionBlock();
        analytics = GA.getInstance(context);
        initSlidingController();

        positionAnimation.setListener(new HandlerAnimationListener(Looper.getMainLooper()) {

            @Override
            public void onAnimationStart() {
                // The content block is created lazily when the first expand or collapse animation
                // starts. The listener runs on the main looper, so creation stays on the UI
                // thread.
                if (contentBlock == null) {
                    contentBlock = createContentBlock(timeout, inColor);
                }
            }

            @Override
            public void onAnimationEnd() {
                Logger.d(SliderChild.TAG, "onAnimationEnd");
                if (contentHidden) {
                    contentHidden = false;
                }
                if (animationType == AnimationType.Collaps) {
                    state = State.Collapsed;
                    setPosition(mStartPosition, getY()); // Set the end position

                    if (contentBlock != null) {
                        contentBlock.hide(true);
                    }

                    onCollapse2(true);
                    // Flags the content block for release instead of freeing it here; isAnimated()
                    // releases it once nothing is animating any more. compareAndSet(false, true)
                    // keeps a second collapse from doing anything beyond setting the flag again.
                    pendingContentRelease.compareAndSet(false, true);
                } else {
                    state = State.Expanded;
                    setPosition(mEndPosition, getY()); // Set the end position

                    if (contentBlock != null) {
                        contentBlock.show();
                    }
                    onExpand();
                }

                LockerActivity.refreshSliderPanel();
            }
        });

        // Runs after updateScreenSize so that mEndPosition picks up the real mMaxWidth, and after
        // initSlidingController so that the side reaches the controller too.
        setSide(Side.Left);

        arrowView = new ArrowView(mContext,ArrowOpacityAnimation.Direction.RIGHT);

        // The arguments are ignored. This matches the description block height to the icon height.
        onMeasure(0,0);
    }

    /**
     * Updates screen width and height coresponding to current screen orientation
     * @param isVisible true if slider is visible
     * @param width updated screen width
     * @param height updated screen height
     */
    public void updateScreenSize(final boolean isVisible, final int width, final int height) {
        if (isVisible) {
            screenHeight = height;
            if (!DeviceInfo.isLandscape(mContext)) {
                mScreenWidth = width;
            } else {
                // In landscape only three quarters of the width is used, e.g. a width of 1920
                // gives mScreenWidth 1440.
                mScreenWidth = (int)(width * 0.75f);
            }
            // For example, a screen width of 1080 and an icon width of 120 give mMaxWidth 960.
            // That value becomes the expanded end position.
            mMaxWidth = mScreenWidth - sliderIcon.getWidth();

            if (slidingController instanceof SlidingControler) {
                ((SlidingControler)slidingController).setMaximalMove(mScreenWidth);
            }
            layoutContentBlock(contentBlock);
            update();
        }
    }

    /**
     * Post-Conditions:<ol>
     * <li> {@link #slidingController} removes the {@link #contentBlock} as a listener</li>
     * <li> {@link #contentBlock} is nullified</li>
     * </ol>
     */
    protected final void releaseContentBlock() {
        // Copies the volatile field into a local before clearing it, so removeListener gets the
        // block that was current even if another thread changes the field. The field is null as
        // soon as this returns.
        final ContentBlock block = contentBlock;
        contentBlock = null;
        slidingController.removeListener(block);
    }

    /**
     * Creates the {@link ContentBlock}.
     * @return the new created {@link ContentBlock} instance, or {@code null} if no content block is used
     */
    protected final ContentBlock createContentBlock(final int timeout, final int inColor) {
        ContentBlock contentBlock = null;
        if (hasContentBlock) {
            contentBlock = new ContentBlock(mContext, timeout, inColor, banner);
            contentBlock.setDisplayStatusListener(new ContentBlock.DisplayStatusListener(){
                @Override
                public void onDisplayStatusChange(int displayedScreen, boolean isPluginView, ContentBlock.State state) {
                    mPlugin.onScreenDisplayStatusChange(displayedScreen, isPluginView);

                    // A display status change while collapsed also collapses the icon.
                    if (SliderChild.this.state == State.Collapsed) {
                        sliderIcon.collapse();
                    }

                    LockerActivity.refreshSliderPanel();
                }
            });
            layoutContentBlock(contentBlock);

            // Connect and init the ContentBlock
            contentBlock.bind(mPlugin, mDescriptionBlock.getCurrentScreen());
            slidingController.addListener(contentBlock);
            contentBlock.setTouchHandler(slidingController);
            // A block created after the child has already reached Expanded is shown at once,
            // because the expand animation end has already passed.
            if (state == State.Expanded) {
                contentBlock.show();
            }
        }
        return contentBlock;
    }

    @Override
    public String toString() {
        if (mPlugin != null) {
            return "SliderChilds : " + mPlugin.getPluginId();
        }
        return super.toString();
    }

    public void addListener(final SliderChildListener listener) {
        listeners.add(listener);
    }

    /**
     * Hook for subclasses, called before the slider icon is created.
     */
    protected void initViews() {
    }

    protected void initDescriptionBlock() {
        mDescriptionBlock = new DescriptionBlock(getContext(), mMaxWidth, sliderIcon.getWidth(), mTitleTypeface, mDescTypeface);
    }

    protected void initSlidingController() {
        if (slidingEnabled) {
            // Initialize the default sliderController
            slidingController = new SlidingControler(mScreenWidth / 2);
            slidingController.addListener(mDescriptionBlock);
            mDescriptionBlock.addListener(slidingController);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        mDescriptionBlock.setHeight(sliderIcon.getHeight());
        layoutContentBlock(contentBlock);
    }

    private void layoutContentBlock(final ContentBlock childAtd) {
        final LockerActivity activity = LockerActivity.getCurrentActivity();
        if (childAtd != null && activity != null) {
            // The width equals mScreenWidth, i.e. mMaxWidth plus the icon width. The height leaves
            // out the icon row and the bottom inset, e.g. 1920 - 120 - 96 = 1704. Nothing is laid
            // out if the block or the activity is null.
            childAtd.setLayout(mMaxWidth + sliderIcon.mWidth, screenHeight - sliderIcon.getHeight() - activity.getInsetsRect().bottom, sliderIcon.getHeight(),
                    sliderIcon.mWidth);
        }
    }

    /**
     * Sets the {@link ILockScreenPlugin} for this {@code SliderChild}.
     *
     * @param mPlugin - the {@code ILockScreenPlugin} to set
     * @return this instance
     */
    public SliderChild setPlugin(ILockScreenPlugin mPlugin) {
        this.mPlugin = mPlugin;
        if (contentBlock != null) {
            contentBlock.setPlugin(this.mPlugin);
        }
        mDescriptionBlock.setPlugin(mPlugin);
        sliderIcon.setPlugin(mPlugin);

        // A ReaderPlugin takes over its description block. Touches there are ignored and it no
        // longer follows sliding.
        if (mPlugin instanceof ReaderPlugin) {
            // ignore touches for ReaderPlugin's DescBlock
            ((ReaderPlugin) mPlugin).setDescriptionBlock(mDescriptionBlock);
            mDescriptionBlock.addListener(null);
            slidingController.removeListener(mDescriptionBlock);
        }

        update(); // Prepare screen for plugin
        applyEnrichedInformation(mPlugin);
        return this;
    }

    /**
     * Resets the start and end positions and passes the {@code side} to the sliding controller
     * and the description block.
     *
     * @param side - {@code Side.Left} or {@code Side.Right}
     * @return this instance
     */
    public SliderChild setSide(Side side) {
        // Collapsed is always x=0 and expanded is x=mMaxWidth, whichever side is given.
        mStartPosition = 0;
        mEndPosition = mMaxWidth;
        if (slidingController != null)
            slidingController.setSide(side);
        mDescriptionBlock.setSide(side);
        setPosition(mStartPosition, getY());

        // Initialize the opacity animation
        opacityAnimation.addKeyframe(mStartPosition, 0);
        opacityAnimation.addKeyframe(mEndPosition, 255);
        return this;
    }

    /**
     * The currentY indicates the position of the top of the SliderChild.
     */
    private int currentY;

    public SliderChild setCurrentY(int y) {
        // Moves vertically only and keeps the current x.
        setPosition(getX(), y);
        currentY = y;
        return this;
    }

    /**
     * Whether this SliderChild is in Sight or not.
     *
     * @param offset
     *            A possible offset.
     * @return Whether it's in sight: 0 <= currentY + offset < getHeight() - getIconHeight()
     */
    public boolean isInSight(int offset) {
        // For example, with a screen height of 1920 and an icon height of 120, the child is in
        // sight for 0 <= currentY + offset < 1800.
        boolean inSight = currentY + offset >= 0 && currentY + offset < getHeight() - getIconHeight();
        Logger.debugFormat(TAG, "%s isInSight = %s", this, inSight);
        return inSight;
    }

    /**
     * Updates the {@link #arrowView} and draws it.
     * The arrows, {@link #mDescriptionBlock} and {@link #contentBlock} are not drawn while the content is hidden.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!mVisible)
            return;

        // While the position animation runs, x is taken from it each frame, so drawing is what
        // moves the slider.
        if (positionAnimation.isRunning()) {
            final int adjustment = positionAnimation.getValue();
            setPosition(adjustment, getY());
        }
        // Opacity follows x only while content is visible. mOpacity is then pushed to the
        // description and content blocks.
        if (!isContentHidden()) {
            opacityAnimation.applyProgress(-1, this, getX());
        }
        mDescriptionBlock.getPaint().setAlpha(mOpacity);

        if (contentBlock != null)
            contentBlock.setOpacity(mOpacity);

        arrowView.setPosition(sliderIcon.getWidth(), sliderIcon.getHeight()/2);

        // The icon is always drawn, even while content is hidden. Everything drawn after it paints
        // on top.
        sliderIcon.draw(canvas);

        if (isContentHidden()) {
            return;
        }

        arrowView.draw(canvas);

        mDescriptionBlock.draw(canvas);

        if (contentBlock != null)
            contentBlock.draw(canvas);

    }



    @Override
    public boolean isAnimated() {
        boolean animated = false;
        if (mVisible) {
            // The non-short-circuit | makes sure positionAnimation.isRunning() is evaluated as
            // well.
            animated = (slidingController != null && slidingController.isAnimated())
                    | positionAnimation.isRunning();
            if (contentBlock != null) {
                animated |= contentBlock.isAnimated();
            }

            // If not collapsed and the content block is not created yet,
            // keep animating until it is available.
            if (state != State.Collapsed && contentBlock == null && hasContentBlock) {
                animated = true;
            }
            // see if a pending release should be fired
            if (!animated && pendingContentRelease.compareAndSet(true, false)) {
                releaseContentBlock();
            }


            // The icon and arrow animations are added only after the release check, so they keep
            // frames coming but never delay releasing the content block.
            animated |= sliderIcon.isAnimated();
            animated |= arrowView.isAnimated();
        }
        return animated;
    }


    /**
     * Update {@code SliderChild} as soon as it's associated {@code ILockScreenPlugin} updates its data.
     * The child becomes visible if the plugin has at least one slider screen.
     */
    public void update() {
        // Becomes visible only with at least one slider screen. This method never hides the child.
        if (mPlugin != null && mPlugin.getScreenCount(LockerActivity.PluginViewType.Slider) > 0) {
            mVisible = true;
            int screenIndex = mDescriptionBlock.getCurrentScreen();
            if (slidingController != null) {
                // Resets the controller to cover all screens, then selects the description block's
                // current screen.
                slidingController.scrollToPosition(0, mPlugin.getScreenCount(LockerActivity.PluginViewType.Slider));
                slidingController.setCurrentIndex(screenIndex);
            }

            mDescriptionBlock.scrollToScreen(screenIndex);
            if (contentBlock != null) {
                contentBlock.scrollToScreen(screenIndex);
            }
        }
    }



    /**
     * Is touch active.
     *
     * @return True if it is and false otherwise
     */
    public boolean isTouchActive() {
        // A plain click on the icon does not count as an active touch.
        return (touchState != TouchState.None && touchState != TouchState.Clicked);
    }

    /**
     * Cancel the current user interaction.
     */
    @Override
    public void cancel() {
        super.cancel();
        sliderIcon.cancel();
        touchState = TouchState.None;
    }

    /**
     * The sliderIcon, ContentBlock and DescriptionBlock have different touch events.
     * The onActionDown determines which of them should receive the touch event.
     * This depends on the user interaction set by {@link #touchState}
     *
     * <ul>
     * <li>sliderIcon - motion event on Icon</li>
     * <li>DescriptionBlock - motion event on texts</li>
     * <li>ContentBlock - motion event in expanded state only</li>
     * </ul>
     */
    @Override
    public boolean onTouch(MotionEvent ev) {
        if (!mVisible)
            return false;
        int rawX = (int) ev.getX();
        int rawY = (int) ev.getY();
        boolean handled = false;

        // Set local event coordinates
        MotionEvent localEvent = MotionEvent.obtain(ev);
        // Shifts the event into this child's coordinates, e.g. a touch at x=300 on a child at
        // x=100 becomes x=200.
        localEvent.setLocation(rawX - getX(), rawY - getY());

        // A cancelled gesture collapses the slider with animation before the event is dispatched.
        if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            hideContent(true);
        }

        // Once a gesture has picked a target (drag, description or content), every later event of
        // that gesture goes only to that target.
        switch (touchState) {
        case Dragged:
            handled = sliderIcon.onTouch(localEvent);
            finishAnimation();
            break;
        case Description:
            if (handled = mDescriptionBlock.onTouch(localEvent)) {
                // dispatch to description block
            }
            break;
        case Content:
            if (contentBlock != null) {
                handled = contentBlock.onTouch(localEvent);
            }
            break;
        default:
            // Checked in priority order: icon first. The description and content blocks are tried
            // only while Expanded.
            if (sliderIcon.onTouch(localEvent)) {
                handled = true;
                touchState = TouchState.Clicked;
            } else if (state == State.Expanded && mDescriptionBlock.onTouch(localEvent)) {
                handled = true;
                touchState = TouchState.Description;
            } else if (state == State.Expanded && contentBlock != null
                    && contentBlock.onTouch(localEvent)) {
                handled = true;
                touchState = TouchState.Content;
            }
            break;
        }

        // Handle taps unless the icon is being dragged
        if (touchState != TouchState.Dragged) {
            handleTapEvent(ev);
        }

        // If a subcomponent handled the touch event, check for release/cancel
        int action = localEvent.getAction();
        // A handled event keeps the touch target, except for ACTION_UP and ACTION_CANCEL. Those,
        // and any unhandled event, reset the state to None, finish running animations and return
        // false, so even a handled UP reports false.
        if (handled && (action != MotionEvent.ACTION_CANCEL) && (action != MotionEvent.ACTION_UP)) {
            handled = true;
        } else {
            touchState = TouchState.None;
            finishAnimation();
            handled = false;
        }

        // Determine the side
        dragSide = Side.Right;
        if (rawX < lastTouchX) {
            dragSide = Side.Left;
        }
        lastTouchX = rawX;

        // Remember the start of the gesture
        if (action == MotionEvent.ACTION_DOWN) {
            mStartY = rawY;
            mStartX = rawX;
            mStartTime = SystemClock.uptimeMillis();
        }
        // The copy from MotionEvent.obtain must be recycled. No return path in this method skips
        // this line.
        localEvent.recycle();
        return handled;
    }

    /**
     * Handle the tap event.
     * Sets {@link #mStartTime} 0 on a short, small ACTION_UP
     *
     * @param ev
     *            The touch event
     */
    private void handleTapEvent(MotionEvent ev) {
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_UP:
            // A tap means moving under 10 px on both axes within 1000 ms, e.g. 5 px in 300 ms.
            // mStartTime is then zeroed.
            boolean smallMove = Math.abs(ev.getX() - mStartX) < 10 && Math.abs(ev.getY() - mStartY) < 10;
            boolean smallTime = SystemClock.uptimeMillis() - mStartTime < 1000;
            if (smallMove && smallTime) {
                mStartTime = 0;
            }
            break;
        default:
            break;
        }
    }

    @Override
    public int getHeight() {
        return screenHeight;
    }

    /**
     * Returns the height of the slider icon.
     *
     * @return The height of the slider icon.
     */
    public int getSliderHeight() {
        return sliderIcon.getHeight();
    }

    /**
     * Get the plugin associated with this slider
     *
     * @return the associated plugin
     */
    public ILockScreenPlugin getPlugin() {
        return mPlugin;
    }

    /**
     * Finish the active animation
     */
    @Override
    public void finishAnimation() {
        if (contentBlock != null) {
            contentBlock.finishAnimation();
        }
        if (slidingController != null) {
            slidingController.reset();
        }
    }

    @Override
    public void onTouchDown() {
    }

    @Override
    public void onScroll(int dx) {
        if (touchState != TouchState.Dragged) {
            touchState = TouchState.Dragged;
            notifyDragStart();
        }
        // Limit to the end position
        int newX = lastTouchX > mEndPosition ? mEndPosition : lastTouchX;
        setPosition(newX, getY());
    }

    @Override
    public void onFling(int dx, int dy, int velocityX, int velocityY) {
        if (touchState != TouchState.Dragged) {
            touchState = TouchState.Dragged;
            notifyDragStart();
        }
        state = State.Animated;
        // The fling direction comes from dragSide, not from the velocity arguments.
        startAnimation(dragSide == Side.Right ? AnimationType.Expand : AnimationType.Collaps);
    }

    protected void setListener(final SliderChild.PositionListener positionListener) {
        this.positionListener = positionListener;
    }

    /**
     * Initialize the range of the animation and start it.
     * Get the destination to expand or collapse
     *
     * @param animationType
     *            The animation type (Expand | Collapse)
     */
    private void startAnimation(final AnimationType animationType) {
        this.animationType = animationType;
        if (animationType == AnimationType.Collaps) { // Collapse
            if (contentBlock != null)
                contentBlock.hide(true);

            // Both ranges start from the current x, so an animation started mid-drag continues
            // from where the icon is.
            positionAnimation.setRange(getX(), mStartPosition);
        } else {
            positionAnimation.setRange(getX(), mEndPosition);
        }
        if (positionListener != null) {
            int yPosition = getY();
            if (getPanel() != null) {
                // Take in account also the scrolling
                yPosition += getPanel().getScrollOffset();
            }
            // Reports the icon's right edge and a y that includes the panel scroll offset, so the
            // listener gets the position in the scrolled content.
            positionListener.onSliderMoved(getX() + sliderIcon.getWidth(),
                    yPosition, this.animationType);
        }
        positionAnimation.start();
    }

    /**
     * Collapse the ContentBlock. {@link #startAnimation(AnimationType)}
     * <ul>
     * <li>Animation detail: collapse the ContentBlock.</li>
     * <li>User detail: Releases the dragged slider icon.</li>
     * <li>Technical detail: Start hiding the ContentBlock.</li>
     * </ul>
     */
    public void hideContent(boolean animated) {
        Logger.debugFormat(TAG, "hideContent - mState=%s mTouchState=%s animated=%s", state, touchState,
                animated);
        // An already collapsed slider only has its touch state reset, unless the icon was just
        // clicked.
        if ((state == State.Collapsed) && (touchState != TouchState.Clicked)) {
            touchState = TouchState.None;
        } else {
            if (animated) {
                // Animate
                state = State.Animated;
                startAnimation(AnimationType.Collaps);
            } else {
                // Collapse immediately without animation
                animationType = AnimationType.Collaps;
                state = State.Collapsed;
                positionAnimation.stop();
                setPosition(mStartPosition, getY());
                sliderIcon.setScale(0);
                sliderIcon.resetColor();
                if (contentBlock != null) {
                    contentBlock.hide(false);
                }
                onCollapse2(animated);
            }
        }
    }

    /**
     * Starts the expand animation with {@code AnimationType.Expand}.
     */
    public void expand() {
        // A no-op when expanded. When Animated it restarts toward the expanded position from the
        // current x.
        if (state != State.Expanded) {
            // Use the animation
            state = State.Animated;
            startAnimation(AnimationType.Expand);
        }
    }

    public boolean isCollapsed() {
        // A collapse still in progress already counts as collapsed.
        return (state == State.Collapsed)
                || ((state == State.Animated) && (animationType == AnimationType.Collaps));
    }

    public State getState() {
        return state;
    }

    private boolean isOnLastScreen() {
        // True when the current index is the last one, e.g. index 2 of 3 screens.
        return mPlugin != null
                && mPlugin.getScreenCount(LockerActivity.PluginViewType.Slider) == mDescriptionBlock
                        .getCurrentScreen() + 1;
    }

    private void showScreen(final int screenIndex) {
        mDescriptionBlock.scrollToScreen(screenIndex);
        update();
    }

    /**
     * Returns the width of the slider icon.
     *
     * @return The width of slider icon
     */
    public int getIconWidth() {
        return sliderIcon.getWidth();
    }

    /**
     * Slider icon may be scaled. The offset is used on drawing DescriptionBlock.
     *
     * @return scale  * slider icon width
     */
    public int getIconOffset() {
        return sliderIcon.getScaledWidth();
    }

    /**
     * Returns the height of the slider icon. Used for moving slider children next to each other.
     *
     * @return The height of slider icon
     */
    public int getIconHeight() {
        return sliderIcon.getHeight();
    }

    /**
     * Returns the size of content block.
     * The height is the screen height minus the slider icon height.
     * The width is the maximal width plus the slider icon width.
     */
    public ImageSize getContentBlockSize() {
        return new ImageSize(screenHeight - sliderIcon.getHeight(), mMaxWidth  + sliderIcon.mWidth);
    }

    /**
     * Set the scale of sliderIcon.
     *
     * @param scale
     *            The scale [0,1]
     */
    public void setIconScale(float scale) {
        sliderIcon.setScale(scale);
    }

    /**
     * Start the arrow animation
     */
    public void startArrowAnimation() {
        arrowView.showArrows();
    }

    /**
     * Stop the arrow animation
     */
    public void stopArrowAnimation() {
        arrowView.hideArrows();
    }

    public SliderPanel getPanel() {
        return panel;
    }

    /**
     * to keep a reference to the owner of this slider child
     */
    private SliderPanel panel;

    public void setPanel(SliderPanel panel) {
        this.panel = panel;
    }

    /**
     * Triggered on expand.
     *
     * The following actions occurs in the order listed:
     * <ol>
     * <li> reports the plugin open once per expand</li>
     * <li> lets the {@link InterstitialsManager} handle the starter open event and enables content input if no ad was shown</li>
     * <li> runs {@link OnSlideListener#onSlide(int)} for the plugin and notifies the listeners</li>
     * <li> disables the security manager</li>
     * </ol>
     */
    protected void onExpand() {
        // Does nothing, including leaving the security manager enabled, unless both the plugin and
        // the content block exist.
        if (mPlugin != null && contentBlock != null) {
            // save for local context, in case we change them
            final ContentBlock block = contentBlock;
            final ILockScreenPlugin plugin = mPlugin;

            // expandReported limits the open report to one per expand. onCollapse2 clears it.
            if (!expandReported) {
                final String pluginOpenSource;
                if (mPlugin instanceof ReaderPlugin && ((ReaderPlugin) mPlugin).isOpenedByNoticeGetNClear()) {
                    pluginOpenSource = "Notification";
                }
                else {
                    pluginOpenSource = "Organic";
                }

                String t = mPlugin instanceof WebViewPlugin
                        ? "Webview"
                        : "";

                if (proximityManager.isEnabled()) {
                    ProximityManager.ProximityState state = proximityManager.getProximityState();
                    analytics.reportPluginOpen(mPlugin.getPluginId(), pluginOpenSource, buildReport("", state), t);
                } else {
                    analytics.reportPluginOpen(mPlugin.getPluginId(), pluginOpenSource, buildReport("", ProximityManager.ProximityState.None), t);
                }
                expandReported = true;
            }

            // When the plugin asks to skip this event once, the interstitials manager is not
            // consulted and no ad is counted as shown. While an ad is shown, content input stays
            // off until enableContentInput is called.
            boolean adShown = !mPlugin.shouldSkipAdEventOnce("starterOpen")
                    && InterstitialsManager.getInstance(mContext).handlePluginEvent(
                            mPlugin, "starterOpen");
            contentBlock.setInputEnabled(!adShown);
            sliderIcon.onExpand();
            // Runs on the queue executor, off the UI thread. The plugin must implement
            // OnSlideListener for this cast.
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    ((OnSlideListener) plugin).onSlide(block.getCurrentScreen());
                }
            });
            for (SliderChildListener listener : listeners) {
                listener.onExpand(this);
            }
            Application.getInstance().getSecurityManager().updateListening(false);
        }
    }

    private final GA analytics;

    private String buildReport(String description, ProximityManager.ProximityState state) {

        JSONObject report = new JSONObject();
        try {
            // The "px" entry holds the proximity state's ordinal and is added only when proximity
            // reporting is on. If a put fails, the error is logged and whatever was already added
            // is returned.
            report.put("br", description);
            if (proximityManager.isReporting()) {
                report.put("px", state.ordinal());
            }
        } catch (JSONException e) {
            Logger.e(TAG, "getReport", e);
        }
        return report.toString();
    }

    public void enableContentInput() {
        if (contentBlock != null) {
            contentBlock.setInputEnabled(true);
        }
    }

    @Override
    public int getWidth() {
        // Reports 0 until a content block exists.
        return contentBlock != null ? contentBlock.getWidth() : 0;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        // Needs a plugin to be set.
        mPlugin.onVisibilityChanged(visible);
    }

    public AbstractBannerChild getBanner() {
        return banner;
    }

    /**
     * Triggered when the {@link ContentBlock} collapses.
     *
     * The following actions occurs in the order listed:
     * <ol>
     * <li>Update the {@link AdHolder} counter</li>
     * <li> Run {@link SliderChildListener#onCollapse(SliderChild)} for each listener</li>
     * <li> analytics {@link GA#reportPluginClose(String)} and, if {@code isHide} is true, the starter close event</li>
     * <li> returns to the first screen if the {@link #mDescriptionBlock} is on the last one</li>
     * <li> enables the security manager</li>
     * <li> Suggest the Garbage Collection via {@link Runtime#gc()}</li>
     * </ol>
     */
    protected void onCollapse2(boolean isHide) {
        final LockerActivity activity = LockerActivity.getCurrentActivity();
        Logger.d(TAG, "adListener onCollapse. is activity null: " + (activity == null));
        // The counter is updated even when the activity is null.
        AdHolder.getInstance().updateCounter(activity, 1);
        for (SliderChildListener listener : listeners) {
            listener.onCollapse(this);
        }
        // A close is reported only if the matching open was reported. The starterClose event
        // additionally needs an animated collapse.
        if (expandReported && mPlugin != null) {
            final String pluginId = mPlugin.getPluginId();
            analytics.reportPluginClose(pluginId);
            if (isHide) {
                InterstitialsManager.getInstance(mContext).handlePluginEvent(
                        mPlugin, "starterClose");
            }
        }
        expandReported = false;
        // Returns to the first screen only from the last screen of a plugin with more than one
        // screen. With a single screen the index is already 0.
        if (isOnLastScreen() && mDescriptionBlock.getCurrentScreen() != 0) {
            showScreen(0);
        }

        Application.getInstance().getSecurityManager().updateListening(true);
        Runtime.getRuntime().gc();
    }

    // [ Listeners ] //

    /**
     * Runs the {@link SliderChildListener#onStartDrag(SliderChild)} on each of the {@link #listeners}.
     * If the {@link #contentBlock} is not null, it is told that a drag started and its input is disabled.
     */
    protected void notifyDragStart() {
        // Content input is turned off before the listeners hear about the drag.
        if (contentBlock != null) {
            contentBlock.onDragStart();
            contentBlock.setInputEnabled(false);
        }
        for (final SliderChildListener listener: listeners) {
            listener.onStartDrag(this);
        }
    }

    public SliderPluginView getDescriptionBlock() {
        return mDescriptionBlock;
    }

    public void setIconLocked(boolean locked) {
        sliderIcon.setAnimated(locked);
    }

    public void setIconSelected(boolean locked) {
        sliderIcon.setRedDotVisible(locked);
    }

    public void dismissOnTimeout() {
        sliderIcon.clearIcon("Timeout");
    }



    public boolean handleBackButton() {
        if (getPlugin() instanceof ReaderPlugin){
            return ((ReaderPlugin) getPlugin()).handleBackButton();
        }
        return false;
    }

    /**
     * Handle a touch event if a drag is going to happen. Will only handle
     * the event if the Touch is on the slider.
     *
     * @param ev The MotionEvent describing the touch.
     * @return true if the slider handled the event, false otherwise.
     */
    public boolean handleDragTouch(MotionEvent ev) {
        MotionEvent localEvent = MotionEvent.obtain(ev);
        localEvent.setLocation(ev.getX() - getX(), ev.getY() - getY());

        // The state becomes Dragged only if the icon accepts the event.
        final boolean handled = sliderIcon.onTouch(localEvent);
        localEvent.recycle();
        if (handled) {
            state = State.Dragged;
            return true;
        }
        return false;
    }

    public boolean isContentHidden() {
        return contentHidden;
    }

    public void setContentHidden(boolean contentHidden) {
        this.contentHidden = contentHidden;
    }

    // Plugin enrichment - begin
    private void applyEnrichedInformation(final ILockScreenPlugin plugin) {
        if (mDescriptionBlock != null && mDescriptionBlock instanceof DescriptionBlock) {
            if (plugin != null) {
                final EnrichedInformation ei = plugin.getEnrichedInformation();
                if (ei != null) {
                    // Any exception is logged and the remaining setters are skipped.
                    try {
                        ((DescriptionBlock) mDescriptionBlock).loadExtraImage(null, null, -1,
                                ei.getImageUrl());

                        ((DescriptionBlock) mDescriptionBlock).setExtraImageResource(null,
                                ei.getImageResId());

                        ((DescriptionBlock) mDescriptionBlock).setExtraText(null, ei.getText(mContext));

                        ((DescriptionBlock) mDescriptionBlock).setExtraTextStyled(null, ei.getTextStyle());

                        final String[] styledWords = ei.getStyledWords();
                        // Needs at least two entries. Only the first two are used.
                        if (styledWords != null && styledWords.length >= 2) {
                            ((DescriptionBlock) mDescriptionBlock).setExtraTextStyledWord(null, styledWords[0],
                                    styledWords[1]);
                        }

                        ((DescriptionBlock) mDescriptionBlock).setExtraTextColor(null, ei.getTextColor());

                        ((DescriptionBlock) mDescriptionBlock).setExtraTextSize(null, ei.getTextSize());

                        ((DescriptionBlock) mDescriptionBlock).setEnrichedTextLink(ei.getTextLink());
                    } catch (Exception ex) {
                        Logger.e(TAG, "setEnrichedDescription (plugin = " + plugin + ")", ex);
                    }
                }
            }
        }
    }

    // Plugin enrichment - end

    public void onFinished(final int screen, final boolean success) {
        // Runs on the UI thread. A successful result shown while collapsed jumps to that screen.
        // Otherwise the child is only refreshed.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                // isCollapsed() also counts a collapse still in progress.
                if (success && isCollapsed()) {
                    showScreen(screen);
                } else {
                    update();
                }
                SurfaceView surfaceView = SurfaceView.getInstance();
                if (surfaceView != null) {
                    surfaceView.invalidateView();
                }
            }
        });
    }


}

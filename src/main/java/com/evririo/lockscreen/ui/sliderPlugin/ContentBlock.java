package com.evririo.lockscreen.ui.sliderPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.child.ViewChild;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;

/**
 * The expanded area of a {@link SliderChild}: the plugin's content for the current screen, drawn
 * below the icon row, with the plugin's banner at its edge.
 * <p/>
 * Horizontal drags go to the sliding controller, which reports the page offset through
 * {@link #onSlide(float)} and the committed page through {@link #onScroll(int, int)}; the content
 * follows, with the neighbour screen coming in from the side. The plugin hears through the
 * {@link DisplayStatusListener} which screen is displayed.
 * <p/>
 * After {@link #hide(boolean)} with animation the content stays drawn for the close timeout
 * before the plugin view is reported hidden; while it runs the block counts as animated, so the
 * owner keeps it until then.
 */
@SuppressLint("WrongCall")
public class ContentBlock extends SceneChild implements SlidingControler.ScrollListener {

    /**
     * Display state of the block.
     */
    public enum State {
        /** Nothing is displayed. */
        Hidden,
        /** The content of the current screen is displayed. */
        Shown,
        /** Hidden with animation: still drawn until the close timeout ends. */
        Hiding
    }

    /**
     * Told when the displayed screen, or whether it is displayed, changes.
     */
    public interface DisplayStatusListener {
        void onDisplayStatusChange(int screen, boolean isPluginView, State state);
    }

    private final int closeTimeoutMs;
    private final int color;
    private final AbstractBannerChild banner;

    private ILockScreenPlugin plugin;
    private DisplayStatusListener displayStatusListener;
    private TouchHandler touchHandler;

    private AbstractAnimatedChild current;
    private AbstractAnimatedChild neighbour;
    private int neighbourScreen = -1;
    private boolean inAnimation;

    private int currentScreen;
    private float slideOffset;
    private int top;
    private int iconWidth;

    private State state = State.Hidden;
    private long hideEndTime;
    private boolean inputEnabled = true;
    /** Set once the sliding controller took the gesture, so the child does not get the rest. */
    private boolean childCancelled;

    /**
     * @param timeoutMs close timeout in milliseconds, see {@link #hide(boolean)}
     * @param color     background color of the starter, painted under the content
     * @param banner    the plugin's banner, or null
     */
    public ContentBlock(Context context, int timeoutMs, int color, AbstractBannerChild banner) {
        super(context, 0);
        this.closeTimeoutMs = Math.max(0, timeoutMs);
        this.color = color;
        this.banner = banner;
    }

    public void setDisplayStatusListener(DisplayStatusListener listener) {
        displayStatusListener = listener;
    }

    /**
     * @param width     width of the content, the whole slider width
     * @param height    height of the content
     * @param top       top of the content below the icon row
     * @param iconWidth width of the slider icon; the content ends at the icon's right edge
     */
    public synchronized void setLayout(int width, int height, int top, int iconWidth) {
        mWidth = width;
        mHeight = height;
        this.top = top;
        this.iconWidth = iconWidth;
        measureChild(current);
        measureChild(neighbour);
        if (banner != null) {
            banner.setPosition(0, top);
            banner.layoutBanner(width, AbstractBannerChild.getBannerHeight(mContext, width), height);
        }
    }

    /**
     * Binds the block to the plugin and shows its given screen.
     */
    public synchronized void bind(ILockScreenPlugin plugin, int screen) {
        this.plugin = plugin;
        currentScreen = screen;
        loadCurrent();
    }

    public synchronized void setPlugin(ILockScreenPlugin plugin) {
        this.plugin = plugin;
        loadCurrent();
    }

    /**
     * Touches the sliding part of the gesture goes to, normally the slider's sliding controller.
     */
    public void setTouchHandler(SliderContainer handler) {
        touchHandler = handler;
    }

    /**
     * Displays the current screen and the banner.
     */
    public synchronized void show() {
        final State previous = state;
        state = State.Shown;
        if (banner != null) {
            banner.show(false);
        }
        if (previous != State.Shown) {
            notifyDisplayStatus(currentScreen, true);
        }
    }

    /**
     * Hides the content. Animated, the content stays drawn for the close timeout before the
     * plugin view is reported hidden; otherwise at once.
     */
    public synchronized void hide(boolean animated) {
        if (banner != null) {
            banner.hide(animated);
        }
        if (animated && closeTimeoutMs > 0) {
            if (state == State.Shown) {
                state = State.Hiding;
                hideEndTime = SystemClock.uptimeMillis() + closeTimeoutMs;
            }
        } else if (state != State.Hidden) {
            finishHiding();
        }
    }

    private void finishHiding() {
        state = State.Hidden;
        cancelChildren();
        notifyDisplayStatus(currentScreen, false);
    }

    /**
     * The slider icon started to be dragged: the gesture in the content is dropped.
     */
    public void onDragStart() {
        cancelChildren();
    }

    public void setInputEnabled(boolean enabled) {
        inputEnabled = enabled;
        if (!enabled) {
            cancelChildren();
        }
    }

    public synchronized void scrollToScreen(int screen) {
        if (screen == currentScreen && current != null) {
            return;
        }
        final boolean displayed = state == State.Shown;
        if (displayed) {
            notifyDisplayStatus(currentScreen, false);
        }
        currentScreen = screen;
        loadCurrent();
        if (displayed) {
            notifyDisplayStatus(currentScreen, true);
        }
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    @Override
    public synchronized void onSlide(float offset) {
        slideOffset = offset;
        if (offset == 0 || plugin == null) {
            dropNeighbour();
            return;
        }
        final int screenCount = getScreenCount();
        int screen = currentScreen + (offset > 0 ? 1 : -1);
        if (screen >= screenCount) {
            screen = 0;
        } else if (screen < 0) {
            screen = screenCount - 1;
        }
        if (screen != neighbourScreen) {
            neighbourScreen = screen;
            neighbour = screen == currentScreen ? null : plugin.getChild(screen, LockerActivity.PluginViewType.Slider);
            if (neighbour == current) {
                neighbour = null;
            }
            measureChild(neighbour);
        }
    }

    @Override
    public synchronized void onScroll(int delta, int newIndex) {
        slideOffset = 0;
        if (delta == 0) {
            dropNeighbour();
            return;
        }
        final boolean displayed = state == State.Shown;
        if (displayed) {
            notifyDisplayStatus(currentScreen, false);
        }
        endInAnimation();
        currentScreen = newIndex;
        if (newIndex == neighbourScreen && neighbour != null) {
            current = neighbour;
        } else {
            loadCurrent();
        }
        dropNeighbour();
        if (current != null) {
            current.setProgressDirection(delta > 0 ? AbstractAnimatedChild.ProgressDirection.LEFT
                    : AbstractAnimatedChild.ProgressDirection.RIGHT);
            current.startInAnimation();
            // ended once the child stops animating, whether or not it ran one
            inAnimation = true;
        }
        if (displayed) {
            notifyDisplayStatus(currentScreen, true);
        }
    }

    @Override
    public void onMeasure(int w, int h) {
        // sized through setLayout
    }

    @Override
    public void onLayout() {
        // the block is drawn from its top left corner
    }

    @Override
    public void setOpacity(int opacity) {
        super.setOpacity(opacity);
        if (banner != null) {
            banner.setOpacity(opacity);
        }
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        if (state == State.Hidden || mOpacity <= 0) {
            return;
        }
        final int saveCount = canvas.save();
        // The block ends at the icon's right edge, so it slides in with the icon.
        canvas.translate(iconWidth - mWidth, top);
        canvas.clipRect(0, 0, mWidth, mHeight);
        if (mOpacity < 255) {
            canvas.saveLayerAlpha(0, 0, mWidth, mHeight, mOpacity);
        }
        canvas.drawColor(color);
        final int dx = (int) (-slideOffset * mWidth);
        drawChild(canvas, current, dx);
        if (neighbour != null && slideOffset != 0) {
            drawChild(canvas, neighbour, dx + (slideOffset > 0 ? mWidth : -mWidth));
        }
        canvas.restoreToCount(saveCount);
        if (banner != null) {
            banner.draw(canvas);
        }
    }

    private static void drawChild(Canvas canvas, SceneChild child, int dx) {
        if (child != null) {
            canvas.save();
            canvas.translate(dx, 0);
            child.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public synchronized boolean isAnimated() {
        if (state == State.Hiding && SystemClock.uptimeMillis() >= hideEndTime) {
            finishHiding();
        }
        if (inAnimation && current != null && !current.isAnimated()) {
            endInAnimation();
        }
        boolean animated = state == State.Hiding || inAnimation;
        if (current != null && state != State.Hidden) {
            animated |= current.isAnimated();
        }
        return animated;
    }

    @Override
    public synchronized void finishAnimation() {
        if (state == State.Hiding) {
            finishHiding();
        }
        if (current != null) {
            current.finishAnimation();
        }
    }

    /**
     * Gets the event in the slider's coordinates. Within the block, the sliding controller sees
     * the gesture first; the screen's child gets it until the controller takes it over.
     */
    @Override
    public boolean onTouch(MotionEvent event) {
        final AbstractAnimatedChild child;
        synchronized (this) {
            if (!inputEnabled || state != State.Shown) {
                return false;
            }
            child = current;
        }
        final float x = event.getX() + mWidth - iconWidth;
        final float y = event.getY() - top;
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            childCancelled = false;
            if (x < 0 || x > mWidth || y < 0 || y > mHeight) {
                return false;
            }
        }
        boolean sliding = false;
        if (touchHandler != null) {
            final MotionEvent local = MotionEvent.obtain(event);
            local.setLocation(x, y);
            sliding = touchHandler.onTouch(local);
            local.recycle();
        }
        if (sliding) {
            if (!childCancelled && child != null) {
                child.cancel();
            }
            childCancelled = true;
        } else if (!childCancelled && child != null) {
            final MotionEvent local = MotionEvent.obtain(event);
            local.setLocation(x, y);
            child.onTouch(local);
            local.recycle();
        }
        return true;
    }

    @Override
    public void cancel() {
        cancelChildren();
    }

    private void cancelChildren() {
        final AbstractAnimatedChild child = current;
        if (child != null) {
            child.cancel();
        }
        if (touchHandler != null) {
            touchHandler.cancel();
        }
        childCancelled = true;
    }

    private void loadCurrent() {
        endInAnimation();
        current = plugin == null ? null : plugin.getChild(currentScreen, LockerActivity.PluginViewType.Slider);
        measureChild(current);
        dropNeighbour();
    }

    private void dropNeighbour() {
        neighbour = null;
        neighbourScreen = -1;
    }

    private void endInAnimation() {
        if (inAnimation && current != null) {
            current.endAnimation();
        }
        inAnimation = false;
    }

    private void measureChild(AbstractAnimatedChild child) {
        if (child != null && mWidth > 0 && mHeight > 0) {
            child.onMeasure(mWidth, mHeight);
            if (child instanceof ViewChild) {
                ((ViewChild) child).layoutAt(mWidth, mHeight, top);
            }
        }
    }

    private int getScreenCount() {
        return plugin == null ? 0 : plugin.getScreenCount(LockerActivity.PluginViewType.Slider);
    }

    private void notifyDisplayStatus(int screen, boolean displayed) {
        final DisplayStatusListener listener = displayStatusListener;
        if (listener != null && plugin != null) {
            listener.onDisplayStatusChange(screen, displayed, state);
        }
    }
}

/*
 * Shows a vertical, scrollable column of plugin icons drawn on a canvas, and handles touches on
 * it, expanding one child at a time, a show/hide animation, and long-press reordering with a trash
 * target. Plugins from an adapter become SliderChild items held in two lists: children for hit
 * testing and drawing, and drawOrder for each child's target slot. onTouch sends events to the
 * edit-mode drag, to the platform long-press detector, to the children in content coordinates and
 * to a vertical scroll detector. updateAnimations moves the bounce and scale animations forward,
 * and onDraw paints the current state.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Scroller;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.VibrationManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.ClickableIconChild;
import com.evririo.lockscreen.ui.OvershootInterpolator2;
import com.evririo.lockscreen.ui.SelectionListener;
import com.evririo.lockscreen.ui.adapter.ObservableAdapter;
import com.evririo.lockscreen.ui.adapter.PluginListAdapter;
import com.evririo.lockscreen.ui.animation2.PageOffset;
import com.evririo.lockscreen.ui.animation2.TimedValueAnimator;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.ScrollListener;
import com.evririo.lockscreen.ui.touchHandling.TouchGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.TouchStateListener;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.evririo.start.server.recommender.model.RedDotData;
import com.google.common.collect.Lists;
import com.brilerex.plugin.util.DeviceInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Vertical panel holding the {@link SliderChild}s of the plugins.
 */
public class SliderPanel extends SceneChild implements SelectionListener, ScrollListener,
        TouchStateListener {

    private static final String TAG = SliderPanel.class.getSimpleName();

    private final int maxScrollDistance = 100;

    /** The current scroll offset of the children wrt 0. */
    private int scrollOffset = 0;

    /** Scroll offset saved when the re-ordering animation starts. */
    private int savedScrollOffset = 0;

    /** The height of the top and bottom drop shadows. Specified by slider_panel_shadow
     * dimension resource. */
    private int shadowHeight = 0;

    /** The children of the panel. */
    private final List<SliderChild> children = Collections.synchronizedList(new ArrayList<SliderChild>());
    /** The children contained in this slider panel - used for showing in order */
    private final List<SliderChild> drawOrder = Collections.synchronizedList(new ArrayList<SliderChild>());

    /** True if screen is animated. */
    private boolean animated = false;

    /**
     * Target visibility of the non-active children. loadPlugins briefly sets drawState to null,
     * which differs from both values, so the following setChildsVisible call takes effect.
     */
    private enum ChildsDrawState {
        SHOWN,
        HIDDEN
    }

    /**
     * Volatile because animation callbacks and touch handling read it without taking the panel
     * lock. setChildsVisible is the only method that moves it between SHOWN and HIDDEN.
     */
    private volatile ChildsDrawState drawState = ChildsDrawState.SHOWN;

    /**
     * Child that gets touches before the others and is drawn on top of them; null means no child
     * has focus. Change it through setActiveChild so the previous child is wound down and
     * rescaled.
     */
    private SliderChild activeChild;

    /** Widest icon width of the children. */
    private int maxChildWidth = 0;

    /** TimedValueAnimator used for show/hide animation. */
    private TimedValueAnimator showAnimator = new TimedValueAnimator(800);

    /** Animator used for the re-ordering bounce animation. */
    private FloatAnimator bounceAnimator;

    /** Computes each child's icon scale during the show/hide animation. */
    private PageOffset scrollAnimator = new PageOffset(new OvershootInterpolator2(1.6f), true);

    /** Target y offsets of the children by position. */
    private int[] childOffsets;

    /**
     * Two-entry gradient for the top shadow. onResume replaces the start colour from the theme,
     * and the end colour keeps its resource value.
     */
    private final int[] shadowColors;

    /** The top and bottom shadows of this widget. */
    private Drawable topShadow, bottomShadow;

    /**
     * While true, setChildsVisible ignores requests to show and expandChild does nothing. The only
     * write here is in onPause, which resets it to false.
     */
    private boolean blocked = false;

    /** True while the panel is paused. */
    private boolean paused = false;

    /** Listener notified of child expand, collapse and drag. */
    private SliderChildListener panelListener;

    /**
     * Vertical-only detector that reports scroll deltas to onScroll, flings to onFling, and finger
     * down/up to the TouchStateListener methods.
     */
    private TouchGestureDetector<SceneChild> gestureHandler;
    /**
     * Edit mode starts in onLongPress and lasts until the next non-move event reaches
     * handleEditTouch. While it is set, onTouch sends every event to the drag handling.
     */
    private boolean editMode = false;
    /**
     * Child being dragged in edit mode; null outside it.
     */
    private SliderChild editedChild = null;
    /**
     * Finger position relative to the dragged child's origin at pickup, so the child does not jump
     * under the finger while it moves.
     */
    private Point touchOffset = null;
    /**
     * Slot of the dragged child in drawOrder and children. handleEditTouch shifts it by one for
     * each reorder step.
     */
    private Integer focusIndex = -1;
    /**
     * Built lazily by onLongPress, and rebuilt there once clear has been called on it.
     */
    private SliderTrashCan trashCan = null;
    /**
     * Platform detector used only to catch the long press that starts edit mode.
     */
    private GestureDetector mGestureDetector;
    private Scroller mScroller;
    private int mScreenWidth;
    private int mScreenHeight;
    private Context mContext;

    /**
     * One listener shared by every child made in createChild; it reacts to their expand, collapse
     * and drag events.
     */
    private ChildListener childListener = null;

    /** Height of the whole content of the panel. */
    private int contentHeight = 0;

    /**
     * Bottom edge of the content in unscrolled panel coordinates. onScroll keeps mScreenHeight -
     * scrollOffset from passing it.
     */
    private int contentBottom;

    /** True between onSelected and onDeselected; keeps the children hidden. */
    private boolean dragging = false;

    /** True once layout was called. */
    private boolean layoutDone = false;

    /**
     * Told when a drag starts in onLongPress, and told 600 ms after it ends in endEditMode.
     */
    private List<DragListener> dragListeners = new LinkedList<>();

    /**
     * Synchronized list that notifyVisibility iterates while holding its lock, so listeners can be
     * added from other threads.
     */
    private List<VisibilityListener> visibilityListeners = Collections.synchronizedList(new LinkedList<VisibilityListener>());

    /** True until animations were reported enabled once while the setting is off. */
    private boolean firstRun = true;

    /**
     * Used when visibility changes without animation while the bounce is still moving children, so
     * the report waits until the bounce ends.
     */
    private FloatAnimator.FinishListener scrollEndCallback = new FloatAnimator.FinishListener() {
        @Override
        public void onFinish() {
            notifyVisibility(drawState == ChildsDrawState.SHOWN);
        }
    };

    /**
     * Reports a hide as soon as the animation starts, but reports a show only after it ends, once
     * the icons are fully scaled.
     */
    private TimedValueAnimator.AnimationListener showHideCallback = new TimedValueAnimator.AnimationListener() {
        @Override
        public void onStart(TimedValueAnimator animator) {
            if (drawState == ChildsDrawState.HIDDEN)
                notifyVisibility(false);
        }

        @Override
        public void onEnd(TimedValueAnimator animator) {
            if (drawState == ChildsDrawState.SHOWN)
                notifyVisibility(true);
        }
    };

    /**
     * Trash target shown during edit mode; it swaps between two icons as the dragged child moves
     * over it, and after clear it has no icon and is flagged so onLongPress builds a new one.
     */
    private class SliderTrashCan extends ClickableIconChild {
        private final Drawable normalIcon;
        private Drawable hoverIcon;
        private boolean cleared;

        public SliderTrashCan(Context context, @NonNull Drawable normalIcon,
                @NonNull Drawable hoverIcon, boolean rightSide, int initialVisibilityX) {
            super(context, normalIcon, rightSide, initialVisibilityX);
            this.normalIcon = normalIcon;
            this.hoverIcon = hoverIcon;
            cleared = false;
        }

        /**
         * Both icons get the same bounds, so swapping mIcon in setHovered keeps the drawn size.
         */
        @Override
        public void onMeasure(int parentWidth, int parentHeight) {
            super.onMeasure(parentWidth, parentHeight);
            hoverIcon.setBounds(0, 0, mWidth, mHeight);
            normalIcon.setBounds(0, 0, mWidth, mHeight);
        }

        /**
         * true selects the normal icon and false the hover icon. updateTrashHover passes false
         * when the finger enters the trash area and true when it leaves.
         */
        public void setHovered(boolean state) {
            if (state) {
                mIcon = normalIcon;
            } else {
                mIcon = hoverIcon;
            }
        }

        /**
         * A null icon and a size of -1 leave nothing to draw; isCleared lets onLongPress detect
         * this state.
         */
        public void clear() {
            mIcon = null;
            hoverIcon = null;
            mWidth = mHeight = -1;
            cleared = true;
        }

        public boolean isCleared() {
            return cleared;
        }
    }

    /**
     * Loads the preloaded shadow drawables and wires both gesture detectors. mScreenHeight stays
     * 0, and the width comes from the display size, until layout supplies real sizes.
     */
    @SuppressLint("NewApi")
    public SliderPanel(Context context) {
        super(context, R.id.slider_panel);
        mContext = context;
        bounceAnimator = new FloatAnimator();
        bounceAnimator.setDuration(200L);
        // Fixed table of 100 slot offsets. layout fills all of them, and applyChildOffset skips
        // any child whose drawOrder index falls outside it.
        childOffsets = new int[100];
        shadowHeight = mContext.getResources().getDimensionPixelSize(
                R.dimen.slider_panel_shadow);

        topShadow = PreloadedDrawables
                .getDrawable(getContext().getResources()
                        .getString(R.string.drawable_slider_panel_shadow_up));
        bottomShadow = PreloadedDrawables
                .getDrawable(getContext().getResources()
                        .getString(R.string.drawable_slider_panel_shadow_down));

        gestureHandler = new TouchGestureDetector<>(getContext(), this);
        gestureHandler.setScrollType(IGestureDetector.ScrollType.VERTICAL);
        gestureHandler.setScrollListener(this);
        gestureHandler.setTouchListener(this);

        // onDown returns true so the platform detector keeps following the gesture and can report
        // a long press.
        mGestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        super.onLongPress(e);
                        SliderPanel.this.onLongPress(e);
                    }
                });
        mScroller = new Scroller(mContext);

        // The field is still null here, so each panel creates one listener and shares it with all
        // its children.
        if (childListener == null) {
            childListener = new ChildListener();
        }

        // Only the width is kept; createChild and relayout use it until layout replaces it.
        Point smartSize = DeviceInfo.getDisplaySize(context);
        mScreenWidth = smartSize.x;

        shadowColors = new int[] { ContextCompat.getColor(context, R.color.slider_panel_shadow_up_color_start),
                ContextCompat.getColor(context, R.color.slider_panel_shadow_up_color_end) };

    }

    /**
     * Empty: the panel takes its size from layout, not from measuring.
     */
    @Override
    public void onMeasure(int parentWidth, int parentHeight) {
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {

        // Rebuilt on every draw from the children's draw results, and isAnimated then reports it.
        animated = false;

        canvas.save();

        // Drawn before the translate, so it stays fixed in screen coordinates while the column
        // scrolls, and sits under the children.
        if (trashCan != null && trashCan.isVisible()) {
            trashCan.draw(canvas);
        }

        // Children store positions in content coordinates; shifting by the zero or negative
        // scrollOffset scrolls them up.
        canvas.translate(0, scrollOffset);

        for (SliderChild child : children) {
            if (activeChild != child) {
                animated |= child.draw(canvas);
            }
        }

        // The active child is skipped in the loop above and drawn last, so it overlaps its
        // neighbours.
        if (null != activeChild) {
            animated |= activeChild.draw(canvas);
        }

        canvas.restore();

        // Draw the shadows on top of the slider items.
        if ((drawState != ChildsDrawState.HIDDEN) && !showAnimator.isRunning()) {
            // Drawn after restore, in screen coordinates. Skipped while the children are hidden or
            // the show/hide animation runs.
            drawShadows(canvas);

        }
    }

    /**
     * Recalculates and commits the animated state changes. I.e. the scale and offset animation
     *
     * @return current animation state
     */
    public boolean updateAnimations() {
        // Moves the bounce and show/hide animations forward and returns whether either is still
        // running, which tells the caller to keep redrawing.
        boolean st = false;
        if (bounceAnimator != null && bounceAnimator.isRunning()) {
            // Moves scrollOffset and the child positions toward their bounce targets for the
            // current progress.
            updateScrollOffset();
            st |= bounceAnimator.isRunning();
        }

        if (showAnimator.isRunning()) {
            float value = showAnimator.getValue();
            // Iterating an array copy avoids holding the list's lock during the loop.
            SliderChild[] dchilds = children.toArray(new SliderChild[0]);
            int n = dchilds.length;

            for (int i = 0; i < n; i++) {
                SliderChild iconChild = dchilds[i];
                iconChild.stopArrowAnimation();

                if (activeChild != iconChild) {
                    // PageOffset maps the shared animator value to a scale for each index using an
                    // overshoot curve, so the icons scale at staggered times. The active child
                    // keeps the scale of 1 that setActiveChild gave it.
                    iconChild.setIconScale(scrollAnimator.getOffset(i, n, value));
                }
            }
            st |= showAnimator.isRunning();
        }
        return st;
    }

    /**
     * Whether the child is in sight at the current scroll offset.
     */
    public boolean isChildInView(@NonNull SliderChild child) {
        // Delegates to the child, passing the current offset, which is zero or negative.
        return child.isInSight(scrollOffset);
    }

    /**
     * The top shadow appears when the content is scrolled up; the bottom shadow appears when the
     * content continues below the screen.
     */
    private void drawShadows(Canvas canvas) {
        final boolean hasChildren = (children.size() > 0);
        // The top shadow needs scrollOffset < 0 and at least one child. In edit mode it is hidden
        // while the dragged child's on-screen y is within half an icon height of the top.
        boolean drawShadows = scrollOffset < 0 &&
                !((editMode && (editedChild.getY() + scrollOffset) <= editedChild.getIconHeight() / 2)
                        || !hasChildren);

        if (drawShadows) {
            // draw the "top" shadow
            topShadow.draw(canvas);
        }

        // The bottom shadow shows when the content bottom lies below the visible bottom, e.g.
        // screen 1000 and offset -200 give 1200 < contentBottom 1500. In edit mode it is hidden
        // once the dragged child is within half an icon of the screen bottom.
        drawShadows = mScreenHeight - scrollOffset < contentBottom
                && ((!editMode || editedChild.getY() + scrollOffset < mScreenHeight - editedChild.getIconHeight() / 2)
                        && hasChildren);

        if (drawShadows) {
            // Moves the canvas so the bottom shadow, whose bounds start at 0, covers the last
            // shadowHeight pixels of the panel.
            canvas.translate(0, mHeight - shadowHeight);
            // draw the "bottom" shadow
            bottomShadow.draw(canvas);
        }
    }

    /**
     * @return true if the view is animated
     */
    @Override
    public boolean isAnimated() {
        return animated;
    }

    /**
     * Setting the listener also empties both child lists; calling it after setupLayoutUpdates
     * would discard the loaded children.
     */
    public void setPanelListener(SliderChildListener listener) {
        this.panelListener = listener;
        children.clear();
        drawOrder.clear();
    }

    /**
     * Loads the plugins of the adapter and relayouts the panel when its data changes.
     *
     * @param adapter
     */
    public void setupLayoutUpdates(PluginListAdapter adapter) {
        // Builds the children once now. On each later data change it refreshes every child and
        // adds or removes it according to the child's visibility.
        loadPlugins(adapter);
        adapter.addListener(new ObservableAdapter.Listener() {
            @Override
            public void onDataChanged() {
                // Changes that arrive while the panel is invisible are not applied here.
                if (mVisible) {
                    // Works on a copy because updateChild adds to and removes from children.
                    for (SliderChild slIc : Lists.newArrayList(children)) {
                        if (slIc != null) {
                            slIc.update();
                            updateChild(slIc);
                        }
                    }
                    relayout();
                }
            }
        });
    }

    /**
     * Re-runs layout with the stored screen size, which leaves its change flag false.
     */
    public void relayout() {
        layout(mScreenWidth, mScreenHeight);
    }

    /**
     * True only when a child is active and not collapsed.
     */
    public boolean isActive() {
        return activeChild != null && !activeChild.isCollapsed();
    }

    /**
     * Places the children in fixed-height slots from the top and resets scrolling. Every slot uses
     * the first child's slider height.
     */
    @Override
    public synchronized void layout(int screenWidth, int screenHeight) {
        // Passed to each child so it can react when the screen size differs from the last layout.
        final boolean change = (mScreenWidth != screenWidth || mScreenHeight != screenHeight);

        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;

        // Set before the empty check, so isLayoutDone is true even when there are no children yet.
        layoutDone = true;

        if (children.isEmpty()) {
            return;
        }

        // Reset the content height.
        scrollOffset = 0;
        contentBottom = 0;

        if (children.isEmpty()) {
            contentHeight = 0;
            return;
        }

        // Init the y's and set the position for all of the children.
        final int maxiconHeight = children.get(0).getSliderHeight();

        // Slot i starts at i times the item height, e.g. a height of 120 gives 0, 120, 240 and so
        // on through all 100 entries.
        for (int i = 0; i < childOffsets.length; ++i) {
            childOffsets[i] = 0 + (maxiconHeight * i);
        }

        // Set the positions for the Children.
        for (int i = 0; i < drawOrder.size(); i++) {
            // Positions follow drawOrder, so a child that sortPlugins moved to the front lands in
            // slot 0.
            drawOrder.get(i).setCurrentY(childOffsets[i]);
            drawOrder.get(i).updateScreenSize(change, mScreenWidth, mScreenHeight);
        }

        // Bottom of the content: the last child's position plus one item height.
        contentBottom = children.get(children.size() - 1).getY() + maxiconHeight;
        // Initialize the scrolling position/value.
        scrollOffset = 0;

        // With five children of height 120 the content height is 600.
        contentHeight = children.size() * maxiconHeight;

        mHeight = mScreenHeight;
        // The panel is as tall as the screen and as wide as the first child's icon; onTouch treats
        // twice this width as the touch area.
        mWidth = children.get(0).getIconWidth();

        // Both shadows span the panel width; drawShadows translates the bottom one into place.
        topShadow.setBounds(0, 0, mWidth, shadowHeight);
        bottomShadow.setBounds(0, 0, mWidth, shadowHeight);
    }

    /**
     * Keeps the child lists in step with a child's own visibility flag.
     */
    private void updateChild(SliderChild slIc) {
        if (slIc.isVisible()) {
            addChild(slIc);
        } else {
            removeChild(slIc);
        }
    }

    /**
     * Adds the child only if no child wraps the same plugin instance, then grows both content
     * measures by its slider height. Its position waits for the next layout.
     */
    private synchronized void addChild(SliderChild slIc) {
        int idx = -1;
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i).getPlugin() == slIc.getPlugin()) {
                idx = i;
                break;
            }
        }

        if (idx == -1) {
            slIc.setPanel(this);
            children.add(slIc);
            drawOrder.add(slIc);
            contentBottom += slIc.getSliderHeight();
            contentHeight += slIc.getSliderHeight();
        }
    }

    /**
     * Removes every child that wraps the same plugin instance and detaches it from the panel,
     * shrinking the content measures. If the child passed in is the active one, focus is dropped.
     */
    private synchronized void removeChild(SliderChild slIc) {
        final ILockScreenPlugin pl = slIc.getPlugin();
        for (int i = 0; i < children.size(); i++) {
            SliderChild iterChn = children.get(i);
            if (iterChn.getPlugin() == pl) {
                contentBottom -= iterChn.getSliderHeight();
                contentHeight -= slIc.getSliderHeight();
                children.get(i).setPanel(null);
                children.remove(i);
                drawOrder.remove(iterChn);
                if (activeChild != null && activeChild == slIc) {
                    setActiveChild(null);
                }
            }
        }
    }

    /**
     * Load all of the children for this group, the children represent the plugins
     */
    private void loadPlugins(PluginListAdapter adapter) {
        // Rebuilds all children from the adapter's plugins in the controller's sort order,
        // skipping null plugins.
        List<ILockScreenPlugin> plugins = PluginsController.getDefaultInstance().sortPlugins(adapter.getPlugins());

        List<SliderChild> childNodes = new ArrayList<>();
        SliderChild activePluginNode = null;

        // Add the children for all of the plugins to the list.
        for (final ILockScreenPlugin plugin : plugins) {
            if (plugin != null) {
                SliderChild node = createChild(plugin);
                node.setPanel(this);
                childNodes.add(node);
            }
        }

        // If a child was expanded, finds the new child for the same plugin so the expansion can be
        // restored after the swap.
        SliderChild active = activeChild;
        if (active != null && !active.isCollapsed()) {
            SliderChild activeNode;
            activePluginNode = null;
            for (SliderChild node1 : childNodes) {
                activeNode = node1.getPlugin() == active.getPlugin() ? node1 : null;
                if (activeNode != null) {
                    activePluginNode = activeNode;
                }
            }
        }

        // The swap holds the panel lock, which onDraw, layout and onTouch also take, so they do
        // not see half-filled lists.
        synchronized (SliderPanel.this) {
            // reset view and add all nodes to view
            for (SliderChild child : children) {
                child.setPanel(null);
            }
            children.clear();
            children.addAll(childNodes);

            // recreate draw order based on new set of children
            drawOrder.clear();
            drawOrder.addAll(children);

            // Clearing drawState makes the hide below take effect whatever the previous state, so
            // all icons drop to zero scale at once before the relayout.
            setActiveChild(null);
            drawState = null;
            setChildsVisible(false, false);
            relayout();
        }

        // Restores the expansion outside the lock, on the child that replaced the one previously
        // expanded.
        if (activePluginNode != null) {
            setActiveChild(activePluginNode);
            activePluginNode.expand();
        }

        // Animates the icons back in. This is ignored while the panel is blocked, paused or
        // dragging.
        setChildsVisible(true, true);

        // Asks the shared surface, if there is one, to redraw.
        final SurfaceView surfaceView = SurfaceView.getInstance();
        if (surfaceView != null) {
            surfaceView.invalidateView();
        }
    }

    /**
     * Create {@link SliderChild} for this plugin.
     *
     * @param plugin plugin -> slider child
     */
    private SliderChild createChild(final ILockScreenPlugin plugin) {
        // The plugin builds its own child sized for the current screen. The panel then puts it on
        // the left side, tracks the widest icon, and attaches the shared listener.
        SliderChild sliderChild = plugin.getSliderChild(mContext, mScreenHeight,
                mScreenWidth);
        sliderChild.setSide(SliderChild.Side.Left);
        maxChildWidth = Math.max(maxChildWidth, sliderChild.getIconWidth());
        sliderChild.addListener(childListener);
        sliderChild.setPlugin(plugin);
        return sliderChild;
    }

    /**
     * When the active child is replaced, the bounce is finished, the old child's animation ends
     * and its content hides. Its icon returns to the show/hide scale unless that value is 0. The
     * new child is shown at full scale.
     */
    private synchronized void setActiveChild(SliderChild child) {
        if (activeChild == null) {
            // do nothing
        } else if (activeChild != child) {
            if (null != bounceAnimator) {
                bounceAnimator.finish();
            }
            activeChild.finishAnimation();
            activeChild.hideContent(true);
            // A zero value leaves the previous child's current scale unchanged.
            if (showAnimator.getValue() != 0) {
                activeChild.setIconScale(showAnimator.getValue());
            }
        }

        this.activeChild = child;
        if (this.activeChild != null) {
            this.activeChild.setIconScale(1f);
        }
    }

    public synchronized void clearActiveChild() {
        setActiveChild(null);
    }

    public synchronized SliderChild getActiveChild() {
        return activeChild;
    }

    /**
     * Sorts the plugins so that the activePlugin is the first element in the list.
     *
     * @param child
     */
    private synchronized void sortPlugins(SliderChild child) {
        if (scrollOffset != 0) {
        }

        // With a child, moves it to the front of drawOrder so layout slot 0 becomes its target.
        // With null, resets drawOrder to match children.
        if (null != child) {
            Logger.i(TAG, "sortPlugin activeplugin!=null");
            drawOrder.remove(child);
            drawOrder.add(0, child);
        } else {
            Logger.i(TAG, "sortPlugin activeplugin==null");
            drawOrder.clear();
            drawOrder.addAll(children);
        }

        // Restarting the bounce makes updateScrollOffset move all children toward their new slots.
        if (null != bounceAnimator) {
            bounceAnimator.stop();
        }

        // Start the bouncing/scrolling animation.
        bounceAnimator.start();

        // Store the scroll offset for later.
        if (scrollOffset != 0) {
            // The saved offset is what the bounce scrolls back from toward 0. A zero offset leaves
            // the previous saved value in place.
            savedScrollOffset = scrollOffset;
        }
    }

    /**
     * Applies the bounce animation progress to the scroll offset and the children's positions.
     */
    private synchronized void updateScrollOffset() {
        // Scrolls back toward the top and moves the children toward their slots, in proportion to
        // the bounce progress.
        float val = bounceAnimator.getProgress();

        if (val < 0) {
            scrollOffset = 0;
        } else {
            if (!editMode) {
                // Edit mode leaves the scroll to the user. Otherwise, e.g. saved -300 gives -150
                // at progress 0.5 and 0 at progress 1.
                scrollOffset = (int) ((1 - val) * savedScrollOffset);
            }

            // Update the position of each of the children
            for (Integer i = 0; i < children.size(); i++) {
                applyChildOffset(val, i);
            }
        }
    }

    /**
     * Skips the child being dragged, so it stays under the finger.
     */
    private void applyChildOffset(float val, Integer i) {
        SliderChild child = children.get(i);

        if (!editMode || child != editedChild) {
            Integer pos = drawOrder.indexOf(child);
            int childPos = child.getY();
            if (pos >= 0 && pos < childOffsets.length) {
                // Moves the child by a fraction val of the distance left from its current y.
                // Because y is re-read each update the moves add up, and at val 1 it lands exactly
                // on its slot; e.g. from 240 toward slot 0 at 0.5 gives 120.
                child.setCurrentY((int) (val * (childOffsets[pos] - childPos)) + childPos);
            }
        }
    }

    @Override
    public void onTouchDown() {
        // stop any fling momentum
        mScroller.abortAnimation();
    }

    @Override
    public void onTouchUp() {
    }

    /**
     * In edit mode every event goes to the drag handling. While the show animation runs, a press
     * in the column is ignored. Otherwise the event goes to the long-press detector, the children
     * and the scroll detector, and then the code settles which child stays active.
     */
    @Override
    public synchronized boolean onTouch(MotionEvent event) {
        boolean ret = true;
        // The column counts as twice the panel width from the left edge, e.g. a width of 80 counts
        // x below 160.
        final boolean isTouchingChild = event.getX() < mWidth * 2;

        final boolean startShowAnimation = showAnimator.isRunning() && event.getAction() == MotionEvent.ACTION_DOWN
                && isTouchingChild;
        if (editMode) {
            // Touches during editing move or drop the dragged child
            ret = handleEditTouch(event);
        } else if (startShowAnimation) {
            // Ignore touches on the panel until drawing state is final.
            ret = false;
        } else {
            // Long-press detection is skipped during the bounce and for presses outside the
            // column.
            boolean processGestures = (bounceAnimator == null || !bounceAnimator.isRunning()) &&
                    !(event.getAction() == MotionEvent.ACTION_DOWN && !isTouchingChild);
            boolean gestureProcessed = false;
            if (processGestures) {
                gestureProcessed = mGestureDetector.onTouchEvent(event);
            }

            // The copy is shifted into content coordinates for the children and recycled
            // afterwards. The original event stays in screen coordinates for the detectors.
            MotionEvent cpy = MotionEvent.obtain(event);
            cpy.setLocation(cpy.getX(), cpy.getY() - scrollOffset);
            final boolean touchProcessed = dispatchTouch(cpy);

            boolean isGestureConsumed = false;
            final boolean canTouch = !(drawState == ChildsDrawState.HIDDEN)
                    && !showAnimator.isRunning();
            // Scrolling is detected only in the column, and only while the children are shown and
            // not animating.
            if (isTouchingChild && canTouch) {
                isGestureConsumed = gestureHandler.onTouch(event);
            }

            if (null != activeChild) {

                // A scroll gesture cancels the active child's touch. Otherwise, a child that is
                // actively tracking the touch cancels the scroll detector, so only one of them
                // acts on the gesture.
                if (isGestureConsumed) {
                    activeChild.cancel();
                } else {
                    if ((touchProcessed) && (activeChild.isTouchActive())) {
                        gestureHandler.cancel();
                    }
                }

                // A lift or cancel that leaves the active child collapsed ends its focus. Inside
                // the column, its arrow animation plays first unless the gesture was a scroll.
                boolean unhandledTouch = (MotionEvent.ACTION_UP == event.getAction() ||
                        MotionEvent.ACTION_CANCEL == event.getAction())
                        && activeChild.getState() == SliderChild.State.Collapsed;
                if (unhandledTouch && isTouchingChild) {
                    // if active child responded to touch and was collapsed then start arrow animation and set panel
                    // into notouch mode (i.e. active child = null)
                    if (!isGestureConsumed) {
                        activeChild.startArrowAnimation();
                    }
                    setActiveChild(null);
                } else if (unhandledTouch && !isTouchingChild) {
                    // if touch was off the panel then set active panel into notouch mode
                    setActiveChild(null);
                }
            }
            cpy.recycle();
            ret = touchProcessed | gestureProcessed;
        }

        return ret;
    }

    /**
     * On a move, drags the edited child and reorders it one slot at a time when the finger strays
     * more than half an icon from its slot's centre. Any other action ends edit mode. The event is
     * reported as consumed in every case.
     */
    private boolean handleEditTouch(MotionEvent event) {
        if (MotionEvent.ACTION_MOVE == event.getAction()) {
            if (editedChild != null) {
                // position as offset, so that y=0 means sliderbars top
                final int iconCenterInBar = childOffsets[focusIndex] + editedChild.getIconHeight()
                        / 2;
                // Slot centre in screen coordinates, e.g. slot 2 with 120-pixel slots, icon height
                // 100 and scrollOffset -100 gives 240 + 50 - 100 = 190.
                final int targetCenterY = iconCenterInBar + scrollOffset;

                // update offset of dragged child
                editedChild.setPosition(
                        (int) event.getX() - touchOffset.x,
                        (int) event.getY() - scrollOffset - touchOffset.y);
                // Checks the trash area on every move, so the hover feedback follows the finger.
                updateTrashHover(event);

                // check if reordering is necessary
                final double reorderThreshold = editedChild.getIconHeight() / 2;
                // Continuing the example, a finger at y 260 is 70 from 190, which is over the
                // threshold of 50, so the child moves down one slot.
                if (Math.abs(event.getY() - targetCenterY) > reorderThreshold) {

                    final int indexOfDragged = drawOrder.indexOf(editedChild);
                    drawOrder.remove(editedChild);
                    if (event.getY() > targetCenterY) {
                        // After removal, a child that was last has an index equal to the list
                        // size, so focusIndex does not grow past the end.
                        if (indexOfDragged < drawOrder.size()) {
                            focusIndex = indexOfDragged + 1;
                        }
                    } else {
                        if (indexOfDragged > 0) {
                            focusIndex = indexOfDragged - 1;
                        }
                    }

                    if (focusIndex >= 0) {
                        Logger.i(TAG, "mIndexOfFocusedChild: " + focusIndex);

                        // Both lists get the child at the same index, so slot targets and hit-test
                        // order stay aligned.
                        drawOrder.add(focusIndex, editedChild);
                        children.remove(editedChild);
                        children.add(focusIndex, editedChild);
                    }

                    // Stop any current scrolling animation.
                    if (null != bounceAnimator) {
                        // Restarting the bounce slides the other children into their new slots.
                        bounceAnimator.stop();
                    }

                    // Start the bouncing/scrolling animation.
                    bounceAnimator.start();

                    // Store the scroll offset for later.
                    if (scrollOffset != 0) {
                        savedScrollOffset = scrollOffset;
                    }
                }
            }
        } else {
            endEditMode(event);
        }
        return true;
    }

    /**
     * On entering the trash area it vibrates once and swaps the icon; on leaving it swaps back.
     * trashHovered prevents repeats while the finger stays inside.
     */
    private void updateTrashHover(MotionEvent event) {
        if (isOverTrash(event)) {
            if (!trashHovered) {
                trashHovered = true;
                trashCan.setHovered(false);
                VibrationManager.getInstance().vibrate(100);
            }
        } else if (trashHovered) {
            trashCan.setHovered(true);
            trashHovered = false;
        }
    }

    private boolean trashHovered = false;

    /**
     * A drop over the trash removes the child and disables its plugin. In every case the trash
     * hides, the child is released, each plugin's drawing order is saved from drawOrder, and the
     * icons refresh.
     */
    private void endEditMode(MotionEvent event) {
        Logger.i(TAG, "ex: " + event.getX() + " ey: " + event.getY() + "mtc.x : " + trashCan.getX()
                + " mtc.y: " + trashCan.getY() + " mtc.w: " + trashCan.getWidth() + " mtc.h: "
                + trashCan.getHeight());

        // check if the trash can was hit.
        if (isOverTrash(event)) {
            Logger.i(TAG, "hit on trash can");
            children.remove(editedChild);
            drawOrder.remove(editedChild);
            // Records the plugin as disabled in the plugin settings.
            PluginSettings.setPluginEnabled(mContext, editedChild.getPlugin(), false, true);

            // hide the selected slider element
            editedChild.setVisible(false);

            // Stop any current scrolling animation.
            if (null != bounceAnimator) {
                bounceAnimator.stop();
            }

            // Start the bouncing/scrolling animation.
            bounceAnimator.start();

            // Relayout re-slots the remaining children and resets the scroll to the top.
            relayout();

            setActiveChild(null);
            Logger.i(TAG, "SliderPanel : leaveEditMode - CheckHitOnTrashCan(event)");
        }

        editMode = false;

        // hide the trash can
        if (trashCan != null) {
            trashCan.setVisible(false);
        }

        // release the edited child
        if (editedChild != null) {
            // Reports the final slot. This is -1 when the child went into the trash, because it
            // has already left drawOrder.
            GA.getInstance(mContext).reportPluginPosition(editedChild.getPlugin().getPluginId(),
                    drawOrder.indexOf(editedChild));
            editedChild.setIconLocked(false);
            editedChild.hideContent(true);
        }
        editedChild = null;

        // refresh the drawing orders
        int i = 0;
        // Stores each plugin's index in drawOrder as its drawing order, e.g. the first child in
        // drawOrder gets 0.
        for (final SliderChild slIc : drawOrder) {
            slIc.getPlugin().setDrawingOrder(i++);
        }

        // refresh the icon of each child
        for (final SliderChild slIc : children) {
            slIc.sliderIcon.refresh();
        }

        // Drag listeners hear about the end 600 ms later, on the UI thread.
        ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {

            @Override
            public void run() {
                for (DragListener dl : dragListeners) {
                    dl.onEnd();
                }
            }
        }, 600);

    }

    /**
     * Hit test using integer halves, e.g. a 64-pixel-wide trash can accepts x within 96 pixels of
     * its x. Height uses the same rule.
     */
    private boolean isOverTrash(MotionEvent event) {
        return Math.abs(event.getX() - trashCan.getX()) < trashCan.getWidth() / 2 * 3
                && Math.abs(event.getY() - trashCan.getY()) < trashCan.getHeight() / 2 * 3;
    }

    @Override
    public void onFling(int startX, int startY, int velX, int velY) {
        // run the scroller with the vertical velocity, bounded by the content height
        int maxheight = contentBottom - mScreenHeight;
        // The fling range on y runs from 0 to contentBottom minus the screen height, e.g. 1500 -
        // 1000 gives 500.
        mScroller.fling(0, scrollOffset, 0, velY, 0, 0, 0, maxheight);
    }

    /**
     * Moves the content against the finger only when it is taller than the screen. scrollOffset is
     * clamped between mScreenHeight - contentBottom and 0, e.g. a 1000 screen and a 1500 bottom
     * allow -500 to 0.
     */
    @Override
    public synchronized void onScroll(int dY) {
        if (mScreenHeight < contentBottom) {
            scrollOffset -= dY;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            } else if (mScreenHeight - scrollOffset > contentBottom) {
                scrollOffset = mScreenHeight - contentBottom;
            }
        }
    }

    /**
     * Offers the content-coordinate event to the active child first, then, unless the bounce runs,
     * to each child in list order. The first child to accept it becomes active.
     */
    private boolean dispatchTouch(MotionEvent event) {
        boolean ret = false;
        if (!mVisible) {
            return ret;
        }
        if ((activeChild != null) && activeChild.onTouch(event)) {
            ret = true;
        } else if ((bounceAnimator != null && bounceAnimator.isRunning())) {
            // Do not dispatch events when bounce animation is active

        } else {

            // If the event wasn't passed to the active plugin, pass it below.

            Iterator<SliderChild> it = children.iterator();
            while (it.hasNext()) {
                SliderChild child = it.next();
                if (child.onTouch(event)) {
                    // If this is the active child store it as such and return true.
                    setActiveChild(child);
                    return true;
                }
            }
            int action = event.getAction();
            // A press beyond the active child's extent plus 80 pixels (its height in portrait, its
            // width in landscape) hides its content and is consumed.
            if (!DeviceInfo.isLandscape(mContext)) {
                if (activeChild != null && action == MotionEvent.ACTION_DOWN
                        && event.getY() > activeChild.getHeight() + 80) {
                    setActiveChildState(true);
                    return true;
                }
            } else {
                if (activeChild != null && action == MotionEvent.ACTION_DOWN
                        && event.getX() > activeChild.getWidth() + 80) {
                    setActiveChildState(true);
                    return true;
                }
            }
        }
        return ret;
    }

    /**
     * @param show - passed to the active child's hideContent.
     */
    public synchronized void setActiveChildState(boolean show) {
        // Does nothing when no child is active.
        if (activeChild != null) {
            activeChild.hideContent(show);
        }
    }

    /**
     * @param visible  childs visibility
     * @param doAnim true=>animate false=>instantly
     */
    public synchronized void setChildsVisible(boolean visible, boolean doAnim) {
        // A request to show is refused while blocked, paused or dragging; a request to hide passes
        // this check.
        if (visible && (blocked || paused || dragging)) {
            return;
        }

        // A request for the current state does nothing.
        ChildsDrawState state = (visible) ? ChildsDrawState.SHOWN : ChildsDrawState.HIDDEN;
        if (state != drawState) {
            drawState = state;

            // reset showAnimator and bounceAnimator
            showAnimator.setListener(null);
            // Removing the listeners stops an earlier transition from reporting a stale
            // visibility.
            if (null != bounceAnimator) {
                // this is needed to don't notify about visibility state
                bounceAnimator.setListener(null);
            }

            // When animating, the scale starts from wherever a running animation stopped.
            if (doAnim && isAnimationsEnabled()) {
                /*** starting show/hide animation ***/

                float end = (visible) ? 1f : 0f;
                float start;

                if (showAnimator.isRunning()) {
                    start = showAnimator.getValue();
                    showAnimator.stop();
                } else {
                    start = (visible) ? 0f : 1f;
                }

                // The duration scales with the distance left, e.g. showing from 0.3 takes 0.7 ×
                // 800 = 560 ms.
                long duration = (long) (Math.abs(end - start) * 800);
                showAnimator.setListener(showHideCallback);

                // start animator
                showAnimator.setRangeAndDuration(start, end, duration);
                showAnimator.start();
            } else {
                /*** showing(hiding) without animation ***/
                if (showAnimator.isRunning()) {
                    showAnimator.stop();
                }

                // Without animation, every non-active icon jumps to full or zero scale.
                for (SliderChild iconChild : children) {
                    iconChild.stopArrowAnimation();
                    if (activeChild != iconChild) {
                        iconChild.setIconScale((visible) ? 1f : 0f);
                    }
                }

                // If children are still bouncing, the report waits for the bounce to finish.
                if (bounceAnimator != null && bounceAnimator.isRunning()) {
                    // notify when bounceAnimator finishes
                    bounceAnimator.setListener(scrollEndCallback);
                } else {
                    notifyVisibility(visible);
                }
            }
        }
    }

    /**
     * Notify listeners about view status change.
     **/
    private void notifyVisibility(boolean visible) {

        // notify sliderPanel listeners
        synchronized (visibilityListeners) {
            // Panel listeners are told first, then each child, each loop holding its own list's
            // lock.
            for (final VisibilityListener listener : visibilityListeners) {
                listener.onVisibilityChanged(visible);
            }
        }

        // notify childs
        synchronized (children) {
            for (final SliderChild child : children) {
                child.onVisibilityChanged(visible);
            }
        }
    }

    /**
     * Expand the child (list item) specified by the parameter in the list
     */
    public synchronized void expandChild(@NonNull final SliderChild child) {
        // Acts only on a child of this panel and only while not blocked. The child becomes active
        // at once, and the expansion runs later on the UI thread.
        if (children.contains(child) && !blocked) {
            setActiveChild(child);

            final Runnable task = new Runnable() {
                @Override
                public void run() {
                    // Reads activeChild when the task runs, so a later change of focus decides
                    // which child expands.
                    SliderChild activePlugin = activeChild;
                    if (activePlugin != null) {
                        activePlugin.notifyDragStart();
                        activePlugin.expand();
                    }

                    LockerActivity.refreshSliderPanel();
                }
            };

            LockerActivity lockerActivity = LockerActivity.getCurrentActivity();

            // A paused activity gets the task to run on resume, otherwise it runs on the UI thread.
            // The resume callback runs on a worker thread, so it hands the task to the UI thread.
            if (lockerActivity != null && lockerActivity.isPaused()) {
                lockerActivity.setAfterResumeCallback(new Runnable() {
                    @Override
                    public void run() {
                        ExecutorsController.INSTANCE.runOnUiThread(task);
                    }
                });
            } else {
                ExecutorsController.INSTANCE.runOnUiThread(task);
            }
        }
    }

    /**
     * Searches a copy of the list and returns the first child whose plugin id equals the given
     * one, or null.
     */
    public SliderChild findChildByPluginId(String pluginId) {
        if (children != null) {
            for (SliderChild slIc : new ArrayList<>(children)) {
                if (slIc.getPlugin().getPluginId().equals(pluginId)) {
                    return slIc;
                }
            }
        }
        return null;
    }

    public int getActiveChildHeight() {
        SliderChild active = activeChild;
        return active != null ? active.getHeight() : 0;
    }

    /**
     * Clears the pause flag and recolours the top shadow from the theme's status bar colour, using
     * the resource colour when the theme colour is white.
     */
    public void onResume() {
        paused = false;

        int color = Application.getInstance().getThemeManager().getCurrentTheme().getStatusBarColor();
        shadowColors[0] = color == Color.WHITE ? ContextCompat.getColor(mContext, R.color.slider_panel_shadow_up_color_start) : color;
        if (topShadow instanceof GradientDrawable) {
            ((GradientDrawable) topShadow).setColors(shadowColors);
        }
    }

    /**
     * While paused, setChildsVisible will not show the children.
     */
    public void onPause() {
        paused = true;
        blocked = false;
    }

    public boolean isLayoutDone() {
        return layoutDone;
    }

    /**
     * Processes the glow schedules stored in the preferences and updates the icons' state.
     */
    public void showGlowingIcons(boolean doReport) {
        // A plugin may have a preference entry of three semicolon-separated fields: a flag, an
        // interval, and the next glow time in milliseconds. A due entry with a positive interval
        // glows and is rescheduled, a due entry with interval 0 glows on every call, and an entry
        // not yet due glows while its flag is 1.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // Copying list of plugins in order to avoid
        // ConcurrentModificationException
        List<SliderChild> copiedPlugins = Lists.newArrayList(children);
        int size = copiedPlugins.size();
        for (int i = 0; i < size; i++) {
            SliderChild child = copiedPlugins.get(i);
            String keyName = "GlowingData_" + child.mPlugin.getPluginId();
            if (prefs.contains(keyName)) {
                String spStr = prefs.getString(
                        keyName, "");
                String[] intentData = spStr.split(";");
                // Entries with any other number of fields are ignored.
                if (intentData.length == 3) {
                    String intervalStr = intentData[1];
                    int interval = -1;
                    try {
                        interval = Integer.parseInt(intervalStr);
                    } catch (Exception e) {
                        Logger.v(TAG,
                                "Wrong interval - " + interval + ". Parsing problems.");
                        // A non-numeric interval ends the whole loop, so the remaining children
                        // are not checked.
                        break;
                    }
                    long nextTime = Long.parseLong(intentData[2]);
                    // A next time of zero means no schedule yet; one is computed from the interval
                    // and stored, keeping the flag.
                    if (nextTime == 0) {
                        nextTime = GlowTimer.calculateShowTime(interval);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(keyName,
                                intentData[0] + ";" + intentData[1] + ";" + Long.toString(nextTime));
                        editor.apply();
                    }
                    // The entry is due when the stored time is now or earlier.
                    if (nextTime - System.currentTimeMillis() <= 0) {
                        if (interval > 0) {
                            // Schedule the next glow.
                            long showTime = GlowTimer.calculateShowTime(interval);
                            // Stores flag 1 with the new time, so later calls keep the icon
                            // glowing through the not-yet-due branch until that time arrives.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString(
                                    keyName,
                                    "1" + ";" + intentData[1] + ";"
                                            + Long.toString(showTime));
                            editor.apply();

                            Logger.d(TAG, "sliderPannel glow enabled: " + intentData[0]
                                    + " , nextGlow in: " + ((showTime - System.currentTimeMillis()) / (60 * 1000)) + "m" +
                                    " nextTime: " + Long.toString(showTime));
                            child.setIconLocked(true);
                            if (doReport) {
                                reportGlow(child.getPlugin().getPluginId(), doReport, interval);
                            }
                        } else if (interval == 0) {
                            // Continuous -> Always glowing.
                            child.setIconLocked(true);
                            if (doReport) {
                                reportGlow(child.getPlugin().getPluginId(), doReport, interval);
                            }
                        }
                    } else if (intentData[0].compareToIgnoreCase("1") == 0) {
                        child.setIconLocked(true);
                        if (doReport) {
                            reportGlow(child.getPlugin().getPluginId(), doReport, interval);
                        }
                    }
                }
            }
        }
    }

    /**
     * For each child, loads the first stored red-dot record whose target is its plugin id. A
     * record without a show time gets one computed and saved. Once that time has passed, the icon
     * is selected and optionally reported.
     */
    public void showRedDots(boolean doReport) {
        List<SliderChild> copiedPlugins = Lists.newArrayList(children);
        int size = copiedPlugins.size();
        for (int i = 0; i < size; i++) {
            SliderChild iconChild = copiedPlugins.get(i);
            RedDotData data = null;
            try {

                data = Application.getInstance().getPersistencyManager().getDao(RedDotData.class).queryBuilder().where()
                        .eq("target_starter", iconChild.mPlugin.getPluginId()).queryForFirst();

            } catch (final SQLException ex) {
                // A failed query leaves data null, and that child is skipped.
                Logger.e(TAG, "initRedDots", ex);
            }

            if (data != null) {
                if (data.getShowTime() == 0) {
                    data.calculateShowTime();
                    try {
                        Application.getInstance().getPersistencyManager().getDao(RedDotData.class).update(data);
                    } catch (SQLException ex) {
                        Logger.e(TAG, "initRedDots failed to getDao", ex);
                    }
                }
                if (data.getShowTime() - System.currentTimeMillis() <= 0) {
                    if (doReport) {
                        GA.getInstance(mContext).reportNotificationAction2(iconChild.mPlugin.getPluginId(), "Red Dot", data.getInterval() + "");
                    }
                    iconChild.setIconSelected(true);
                }
            }
        }
    }

    /**
     * doReport is checked again here, so callers can pass it straight through.
     */
    private void reportGlow(String pluginId, boolean doReport, int interval) {
        if (doReport) {
            GA.getInstance(mContext).reportNotificationSwitch(pluginId, "Glow Icon", "" + interval);
        }
    }

    /**
     * Starts edit mode on the child under a long press, unless an animation is running. The press
     * is converted to content coordinates, and the trash can appears only for plugins that report
     * themselves as trashable.
     */
    public void onLongPress(MotionEvent event) {
        if ((null != bounceAnimator && bounceAnimator.isRunning())
                || (null != showAnimator && showAnimator.isRunning())) {
            // Ignore the long press while animations are running.
            return;
        }
        MotionEvent cpy = MotionEvent.obtain(event);
        cpy.setLocation(cpy.getX(), cpy.getY() - scrollOffset);
        for (int i = 0; i < children.size(); i++) {
            SliderChild child = children.get(i);
            if (child.handleDragTouch(cpy)) {
                focusIndex = i;
                editedChild = child;
                // Remembers where inside the child the finger landed; handleEditTouch keeps that
                // grip while moving it.
                touchOffset = new Point((int) (cpy.getX() - editedChild.getX()),
                        (int) (cpy.getY() - editedChild.getY()));
                VibrationManager.getInstance().vibrate(100);
                editMode = true;
                editedChild.setIconLocked(true);
                editedChild.setContentHidden(true);

                boolean permamentlyDisplayed = child.mPlugin.isTrashable();
                // A new trash can is built and laid out at its icon size when none exists or the
                // last one was cleared.
                if (trashCan == null || trashCan.isCleared()) {
                    Resources res = mContext.getResources();
                    Drawable normalIcon = res.getDrawable(R.drawable.icon_trashcan_normal);
                    Drawable hoverIcon = res.getDrawable(R.drawable.icon_trashcan_hover);
                    trashCan = new SliderTrashCan(mContext, normalIcon, hoverIcon,
                            true, 0);
                    trashCan.layout(normalIcon.getIntrinsicWidth(), normalIcon.getIntrinsicHeight());
                }

                // setHovered(true) starts it on the normal icon.
                if (permamentlyDisplayed) {
                    trashCan.setVisible(true);
                    trashCan.setHovered(true);
                } else if (trashCan != null) {
                    trashCan.setVisible(false);
                    trashCan.clear();
                }

                // Placed at half the screen width and 90 percent of its height, e.g. (540, 1728)
                // on a 1080 by 1920 screen.
                trashCan.setPosition(mScreenWidth / 2, (int) (mScreenHeight * 0.90f));

                final SurfaceView surfaceView = SurfaceView.getInstance();
                if (surfaceView != null) {
                    surfaceView.invalidateView();
                }
            }
        }

        // onStart goes to every drag listener whether or not a child was picked up.
        for (DragListener dl : dragListeners) {
            dl.onStart();
        }

        cpy.recycle();
    }

    /**
     * Allow other parts of UX to react to icon drag by listening
     *
     * @param l
     */
    public void addDragListener(DragListener l) {
        dragListeners.add(l);
    }

    public void addVisibilityListener(VisibilityListener l) {
        visibilityListeners.add(l);
    }

    public interface DragListener {
        /**
         * Called on a drag start
         */
        void onStart();

        /**
         * Called on a drag end
         */
        void onEnd();
    }

    public interface VisibilityListener {
        /**
         * Called on panel's visibility change.
         */
        void onVisibilityChanged(boolean isVisible);
    }

    /**
     * For each current child, schedules a dismissOnTimeout call after the number of minutes stored
     * for its plugin. A missing or unreadable value gives a delay of 0, so the call runs without
     * waiting.
     */
    public void scheduleIconChanges() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);

        List<SliderChild> children = Lists.newArrayList(this.children);
        int size = children.size();
        for (int i = 0; i < size; i++) {
            final SliderChild item = children.get(i);
            long iconChangeInterval = getChangeIconInterval(sp, item);
            ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR.schedule(new Runnable() {
                @Override
                public void run() {
                    item.dismissOnTimeout();
                }
            }, iconChangeInterval, TimeUnit.MINUTES);
        }
    }

    /**
     * Reads the key changeIconNotification_ plus the plugin id as a string of minutes.
     */
    private static long getChangeIconInterval(SharedPreferences sp, SliderChild child) {
        long interval = 0;
        String key = "changeIconNotification_" + child.mPlugin.getPluginId();
        if (sp.contains(key)) {
            String intervalStr = sp.getString(key, null);
            try {
                interval = Long.valueOf(intervalStr);
            } catch (NumberFormatException e) {
                Logger.i(
                        TAG,
                        "Can't parse interval " + intervalStr
                                + " it's not in the right format." + e.getMessage());
            }
        }
        return interval;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Keeps panel state in step with a child's transitions, then forwards each one to
     * panelListener if one is set.
     */
    private final class ChildListener implements SliderChildListener {

        @Override
        public void onExpand(final SliderChild slIc) {
            // An expanded active child moves to the front of the draw order, and the other icons
            // hide with animation.
            if (activeChild != null && !activeChild.isCollapsed()) {
                sortPlugins(activeChild);
                setChildsVisible(false, true);
            }

            if (SliderPanel.this.panelListener != null) {
                SliderPanel.this.panelListener.onExpand(slIc);
            }
        }

        @Override
        public void onCollapse(final SliderChild child) {
            // A collapse clears focus, restores the list order and brings the icons back.
            if (activeChild != null && activeChild.isCollapsed()) {
                setActiveChild(null);
            }
            sortPlugins(null);
            setChildsVisible(true, true);

            if (SliderPanel.this.panelListener != null) {
                SliderPanel.this.panelListener.onCollapse(child);
            }
        }

        @Override
        public void onStartDrag(final SliderChild child) {
            // Starting a drag hides the icons.
            setChildsVisible(false, true);
            if (SliderPanel.this.panelListener != null) {
                SliderPanel.this.panelListener.onStartDrag(child);
            }
        }
    }

    /**
     * While selected, the active child's content is hidden and the icons stay hidden, because
     * dragging blocks any request to show.
     */
    @Override
    public void onSelected() {
        dragging = true;
        setActiveChildState(false);
        setChildsVisible(false, true);
    }

    @Override
    public void onDeselected() {
        // Clearing dragging first lets the request to show through.
        dragging = false;
        setChildsVisible(true, true);
    }

    /**
     * Returns the setting, except that the first call made while the setting is off reports true
     * once, so that first show or hide still animates.
     */
    public boolean isAnimationsEnabled() {
        boolean animationEnabled = Application.getInstance().getSettings().uiPreferences.animationsEnabled.get();
        // The first call reports animations enabled even when the setting is off
        if (!animationEnabled && firstRun) {
            animationEnabled = true;
            firstRun = false;
        }
        return animationEnabled;
    }
}

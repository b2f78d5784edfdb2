/*
 * Turns touch drags into a slide offset, in pages, and into index steps over the range minIndex
 * inclusive to maxIndex exclusive. onTouch feeds moves to onDrag. Passing the threshold or lifting
 * the finger starts a timed animation toward plus or minus one page, or back to zero. isAnimated,
 * polled per frame, advances that animation and reports offsets through onSlide. At a full page it
 * moves currentIndex, with wrap-around, and reports onScroll. A non-zero animationStartTime marks
 * a running animation, and touches are ignored until it ends.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SlidingControler implements SliderContainer {
    /**
     * Last real touch point; cancel finishes the drag here because ACTION_CANCEL coordinates are
     * never read.
     */
    private int touchX;

    private int touchY;

    private SlidingControler.ScrollType scrollType = SlidingControler.ScrollType.HORIZONTAL;


    /**
     * Duration of offset changes
     */
    protected long animationDuration = 600;
    /**
     * Unscaled duration; startScroll derives animationDuration from it on every start.
     */
    protected long baseDuration = animationDuration;

    /**
     * Null from touch down until the first move along the scroll axis fixes a direction.
     */
    protected ScrollDirection scrollDirection = ScrollDirection.FORWARD;
    private List<ScrollListener> listeners = Collections.synchronizedList(new ArrayList<ScrollListener>());
    /**
     * Zero means no animation; onTouch and startScroll both do nothing while it is non-zero.
     */
    private long animationStartTime = 0;
    /**
     * Fraction of a page, signed by direction; previousOffset holds the prior distinct value so
     * finishDrag can tell whether the drag was still growing.
     */
    private float currentOffset = 0;
    private float previousOffset = 0;
    private float startOffset, endOffset;
    /**
     * Drag ratios are scaled so the offset reaches this value exactly when the finger has moved
     * maximalMove, and reaching it commits the scroll.
     */
    private float thresholdRatio = 0.5f;
    private boolean dragging = false;

    private int mStartX;
    private int mStartY;
    private int touchSlop = 15;
    private int maximalMove = 100;
    private int minIndex = 0;
    private int maxIndex = 0;
    private int currentIndex = 0;
    /**
     * stopAtEdge false abandons a drag toward an edge; dampenAtEdge cuts the offset there to a
     * third.
     */
    private boolean allowOutOfRange = false;
    private boolean stopAtEdge = true;
    private boolean dampenAtEdge = true;

    protected Interpolator mInterpolator = new LinearInterpolator();

    public SlidingControler(final int maximalMove) {
        setMaximalMove(maximalMove);
    }

    @Override
    public void scrollToPosition(int min, int max) {
        // Only sets the valid index range; the current index and offset are unchanged.
        minIndex = min;
        maxIndex = max;
    }

    @Override
    public void setCurrentIndex(int index) {
        // Out-of-range values wrap: at or above max becomes 0, below min becomes max - 1.
        currentIndex = wrapIndex(index);
    }


    public void setMaximalMove(final int maximalMove) {
        this.maximalMove = maximalMove;
        touchSlop = 15;
    }

    @Override
    public void addListener(final ScrollListener l) {
        if (l != null) {
            listeners.add(l);
        }
    }

    @Override
    public void removeListener(final ScrollListener l) {
        if (l != null) {
            listeners.remove(l);
        }
    }

    @Override
    public boolean onTouch(final MotionEvent e) {
        boolean result = false;
        if (animationStartTime == 0) { // animation finished or forbidden
            int x = 0;
            int y = 0;
            // On cancel x and y stay 0 and the stored touch point is kept.
            if (e.getAction() != MotionEvent.ACTION_CANCEL) {
                x = (int) e.getX();
                y = (int) e.getY();
                touchX = x;
                touchY = y;
            }

            // Any action other than down or move, such as up or cancel, ends the drag through
            // cancel.
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = true;
                    scrollDirection = null;
                    mStartX = x;
                    mStartY = y;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (dragging) {
                        onDrag(x, y);
                    }
                    break;
                default:
                    cancel();
            }

            // The event is consumed only with a non-zero offset while dragging or once an
            // animation has just started.
            result = (currentOffset != 0) && (dragging || (animationStartTime != 0));
        }
        return result;
    }

    @Override
    public void reset() {
        // Animates from the current offset back to rest.
        if (dragging) {
            dragging = false;
            startScroll(null, currentOffset, 0);
        }
    }

    private void startScroll(final ScrollDirection direction, final float startOffset, final float endOffset) {
        if (animationStartTime == 0) { // animation finished or forbidden
            // Callers pass the current scrollDirection, so the target is +1 forward and -1
            // backward.
            if (direction != null) {
                this.endOffset = scrollDirection == ScrollDirection.FORWARD ? 1f : -1f;
                this.scrollDirection = direction;
            } else {
                this.scrollDirection = null;
                this.endOffset = endOffset;
            }
            // A target outside the range turns into an animation back to 0, which
            // isTargetOutOfRange never rejects.
            if (!allowOutOfRange && isTargetOutOfRange()) {
                startScroll(null, currentOffset, 0);
            } else {
                // Duration grows with the offset: with 600 ms, offset 0 gives 300 ms, 0.5 gives
                // 450 ms and 1 gives 600 ms.
                animationDuration = (long) (baseDuration * (0.5 + Math.abs(currentOffset / 2)));
                this.startOffset = startOffset;
                this.dragging = false;
                this.animationStartTime = SystemClock.uptimeMillis();
            }
        }
    }

    private boolean isTargetOutOfRange() {
        boolean result = false;
        if (endOffset != 0) {
            // The neighbour index is compared without wrapping, so stepping past either end counts
            // as out of range.
            int targetIndex = currentIndex + (endOffset > startOffset ? 1 : -1);
            result = targetIndex < minIndex || targetIndex >= maxIndex;
        }
        return result;
    }

    private boolean isEdgeReached(final ScrollDirection direction) {
        boolean result = false;
        final int targetIndex;
        switch (direction) {
            case FORWARD:
                targetIndex = currentIndex + 1;
                break;
            case BACKWARD:
                targetIndex = currentIndex - 1;
                break;
            default:
                targetIndex = 0;
        }
        result = targetIndex < minIndex || targetIndex >= maxIndex;
        return result;
    }

    @Override
    public boolean isAnimated() {
        // Returns whether an animation was running when called. Without animation or drag, the
        // offset snaps to 0. Below a full page only onSlide fires; at plus or minus one the index
        // steps and wraps, e.g. forward from 4 with range 0 to 5 gives 0.
        int delta = 0;
        final boolean wasAnimated = animationStartTime != 0;
        if (animationStartTime != 0) {
            currentOffset = computeOffset();
        } else if (!dragging) {
            currentOffset = 0;
        }
        if (Math.abs(currentOffset) < 1 || (!allowOutOfRange && isTargetOutOfRange())) {
            notifyOffsetChanged();
        } else {
            delta = endOffset > startOffset ? 1 : -1;
            if (endOffset == 0) {
                delta = 0;
            }
            currentIndex = wrapIndex(currentIndex + delta);
            for (ScrollListener listener : listeners) {
                listener.onScroll(delta, currentIndex);
            }
            animationStartTime = 0;
        }
        return wasAnimated;
    }

    private void onDrag(final int x, final int y) {
        // Start minus current, so moving left or up gives a positive delta and FORWARD.
        final int deltaX = mStartX - x;
        final int deltaY = mStartY - y;
        final int distanceX = Math.abs(deltaX);
        final int distanceY = Math.abs(deltaY);
        if (distanceX > touchSlop || distanceY > touchSlop) {
            final int delta;
            final int distance;
            if (scrollType == ScrollType.HORIZONTAL) {
                if (deltaX == 0) {
                    return;
                }
                distance = distanceX;
                // A move mostly across the scroll axis ends the drag and sends any offset back to
                // 0.
                dragging = distanceX > distanceY;
                delta = deltaX;
            } else {
                if (deltaY == 0) {
                    return;
                }
                distance = distanceY;
                dragging = distanceY > distanceX;
                delta = deltaY;
            }
            if (!dragging) {
                if (currentOffset != 0) {
                    startScroll(null, currentOffset, 0);
                }
            } else {
                // Integer division of delta by its absolute value, so sign is exactly 1 or -1.
                final int sign = delta / distance * 1;
                final ScrollDirection direction = sign > 0 ? ScrollDirection.FORWARD : ScrollDirection.BACKWARD;
                if (scrollDirection == null) {
                    scrollDirection = direction;
                } else if (direction != scrollDirection) {
                    currentOffset = 0;
                    scrollDirection = direction;
                    mStartX = x;
                    mStartY = y;
                    return;
                }
                // Example with maximalMove 100 and slop 15: a 57.5 px move gives (42.5 / 85) * 0.5
                // = 0.25.
                float ratio = (distance - touchSlop) / (1f * (maximalMove - touchSlop)) * thresholdRatio;
                final boolean edgeReached = isEdgeReached(scrollDirection);
                if (edgeReached) {
                    if (!stopAtEdge) {
                        dragging = false;
                        ratio = 0f;
                    } else if (dampenAtEdge) {
                        ratio /= 3.0f;
                    }
                }
                // At the threshold the scroll commits unless blocked at an edge; otherwise the
                // offset just follows the finger.
                if (ratio >= thresholdRatio && (allowOutOfRange || !edgeReached)) {
                    dragging = false;
                    startScroll(scrollDirection, sign * ratio, 0);
                } else {
                    final float newOffset = sign * ratio;
                    if (currentOffset != newOffset) {
                        previousOffset = currentOffset;
                        currentOffset = newOffset;
                    }
                }
            }
        }
    }

    private void finishDrag(final int x, final int y) {
        onDrag(x, y);
        // Example: previous 0.2 and current 0.3 still grow, so the page turns; a shrinking offset
        // springs back.
        if (Math.abs(currentOffset) > Math.abs(previousOffset)) {
            startScroll(scrollDirection, currentOffset, 0);
        } else {
            startScroll(null, currentOffset, 0);
        }
    }

    private void notifyOffsetChanged() {
        // Listeners are notified in reverse order of registration.
        for (int i = listeners.size() - 1; i >= 0; --i) {
            listeners.get(i).onSlide(currentOffset);
        }
    }

    private float computeOffset() {
        final float v;
        if (animationStartTime == 0) {
            v = 0;
        } else {
            // Example: from 0.3 to 1 at half the duration gives 0.65; the last frame uses exactly
            // 1 and clears the animation.
            float progress = (SystemClock.uptimeMillis() - animationStartTime) * 1f / animationDuration;
            if (progress >= 1.0f) {
                animationStartTime = 0;
                progress = 1f;
            } else {
                progress = mInterpolator.getInterpolation(progress);
            }
            final float delta = endOffset - startOffset;
            v = startOffset + progress * delta;
        }
        return v;
    }

    /**
     * Wraps by one step only, which covers the index changes of plus or minus one used here.
     */
    private int wrapIndex(final int idx) {
        int index = idx;
        if (index >= maxIndex) {
            index = 0;
        } else if (index < minIndex) {
            index = maxIndex - 1;
        }
        return index;
    }

    @Override
    public void cancel() {
        if (dragging) {
            finishDrag(touchX, touchY);
        }
    }

    @Override
    public void setSide(SliderChild.Side t) {

    }


    public enum ScrollType {
        HORIZONTAL,
        VERTICAL,
    }

    /**
     * onSlide gets the live offset; onScroll gets the step (-1, 0 or 1) and the new index.
     */
    public interface ScrollListener {
        void onSlide(float currentOffset);
        void onScroll(int offset, int newIndex);
    }

    public enum ScrollDirection {
        FORWARD,
        BACKWARD,
    }
}

/*
 * Scrolls a vertical list with pull-to-refresh, fling and slide-in/out animation, and draws a
 * fallback child when there is no adapter or the adapter is empty. Touches go first to the active
 * target, which is the inner scroller or the fallback child, and then to a vertical gesture
 * detector; whichever claims the down keeps the whole gesture. onDraw drives each frame:
 * onAnimationFinished computes the horizontal slide offset, then one scroll source (the loading
 * animator, the Scroller fling or the settle animator) moves the inner scroller. A refresh header
 * or a no-connection banner is drawn on top. When a gesture ends, settleScroll animates any
 * leftover pull back.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.Scroller;

import com.evririo.lockscreen.plugins.ConnectionState;
import com.evririo.lockscreen.plugins.ValueHolder;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.ui.animation.TimedAnimator;
import com.evririo.lockscreen.ui.animation2.TimedValueAnimator;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild.ProgressDirection;
import com.evririo.lockscreen.ui.child.DirectionalOffset;
import com.evririo.lockscreen.ui.child.ProgressAnimatedChild;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.Showable;
import com.evririo.lockscreen.ui.touchHandling.ClickListener;
import com.evririo.lockscreen.ui.touchHandling.IGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.ScrollListener;
import com.evririo.lockscreen.ui.touchHandling.TouchGestureDetector;
import com.evririo.lockscreen.ui.touchHandling.TouchHandler;
import com.brilerex.plugin.util.DeviceInfo;

public class ListChild extends ProgressAnimatedChild implements TimedValueAnimator.AnimationListener, SlidingViewAware, ScrollListener {
    private enum TouchState {None, InnerChild, Itself}
    
    private final int maxTouchSlop = 15;
    private final int touchSlop = 5;
    
    private Adapter adapter;
    private Showable indicator;
    private RefreshScroll refreshScroll;
    private Scroller mScroller;
    private TimedAnimator flingAnimator = new TimedAnimator(500, null);
    private RecyclingScroller innerScroller;
    private DirectionalOffset offsetCalculator;
    private final SlidingScrollController.ScrollAnimator loadingAnimator;
    /**
     * True when the fallback child is shown; it decides whether progress and direction go to
     * offsetCalculator or to innerScroller. The constructor leaves it false until
     * updateTouchTarget runs.
     */
    private boolean adapterEmpty = true;
    /**
     * Horizontal canvas shift for the slide animation, recomputed on every draw by
     * onAnimationFinished.
     */
    private int scrollOffset = 0;
    private TouchState touchState = TouchState.None;
    /**
     * Either fallbackChild or innerScroller, chosen by updateTouchTarget from the adapter's
     * contents.
     */
    private TouchHandler activeTouchTarget = null;
    private boolean refreshEnabled = true;
    private boolean snapToCenter = true;
    private TimedValueAnimator.AnimationListener scrollListener;
    private final RefreshScroll.RefreshListener refreshListener;
    private TouchGestureDetector<SceneChild> gestureHandler;
    private PluginSliderChild fallbackChild;
    final NoConnectionBanner connectionStatus;
    /**
     * Data changes on the adapter re-pick the touch target, so an adapter going empty or filling
     * up switches between fallback and list.
     */
    private final DataSetObserver mDataSetObserver = new WeakDataSetObserver(new DataSetObserver() {

        @Override
        public void onChanged() {
            updateTouchTarget();
        }
    });
    
    @SuppressLint("NewApi")
	public ListChild(Context context, int layerIndex,
			RefreshScroll.RefreshListener refreshListener,
			ValueHolder<ConnectionState> connectionData, int coverColor) {
        super(context, layerIndex);
        mScroller = new Scroller(mContext);
        // Low friction lets flings run long; onFling bounds them to five view heights in each
        // direction.
        mScroller.setFriction(0.2f);
        refreshScroll = new RefreshScroll(mContext);
        loadingAnimator = new SlidingScrollController.ScrollAnimator();
        loadingAnimator.setDuration(2000);
        offsetCalculator = new DirectionalOffset();
        innerScroller = new RecyclingScroller();
        fallbackChild = new PluginSliderChild(context, true);
        fallbackChild.setAnimated(false);
        activeTouchTarget = fallbackChild;
            
        connectionStatus = new NoConnectionBanner(connectionData, context);
        
        this.refreshListener = refreshListener;
		this.gestureHandler = new TouchGestureDetector<SceneChild>(getContext(), this);
		gestureHandler.setScrollType(IGestureDetector.ScrollType.VERTICAL);
		gestureHandler.setScrollListener(this);
        gestureHandler.setClickListener(new ClickListener() {
            @Override
            public void onClick(Object params) {
                onSceneClick((SceneChild) params);
            }

            public void onSceneClick(SceneChild child) {
            }
        });
        progressAnimator.setListener(this);
        // Enables inner scrolling and sets adapterEmpty to false.
        setPluginScrolling(true);
    }

	@SuppressLint("WrongCall")
	@Override
    public void onMeasure(int width, int height) {
        // Re-layout is skipped while bit 0 of mFlags is set.
        if ((mFlags & 1) != 1) {
            mHeight = height;
            mWidth = width;
            innerScroller.layout(mWidth, mHeight);
            refreshScroll.layout(mWidth, mHeight);
            fallbackChild.onMeasure(mWidth, mHeight);
            // The banner gets one sixth of the height, e.g. 200 px of a 1200 px view.
            connectionStatus.onMeasure(width, height / 6);
        }
    }


    public void setPluginScrolling(boolean enabled) {
        adapterEmpty = !enabled;
        innerScroller.setScrollEnabled(enabled);
    }
    
	@Override
	public synchronized boolean startInAnimation() {
		// A slide already running is not restarted; false tells the caller nothing changed.
		if (isInProgress()) {
			return false;
		}
		// Portrait slides in to the LEFT, landscape to the RIGHT; startOutAnimation uses the
		// opposite directions.
		if (shouldSlideLeft()) {
			setProgressDirection(ProgressDirection.LEFT);
			offsetCalculator.setDirection(ProgressDirection.LEFT);
		} else {
			setProgressDirection(ProgressDirection.RIGHT);
			offsetCalculator.setDirection(ProgressDirection.RIGHT);
		}
		super.startInAnimation();
		mVisible = true;
		return true;
	}

	private boolean shouldSlideLeft() {
		return !DeviceInfo.isLandscape(mContext);
	}

	@Override
	public synchronized boolean startOutAnimation() {
		if (isInProgress()) {
			return false;
		}
		if (shouldSlideLeft()) {
			setProgressDirection(ProgressDirection.RIGHT);
			offsetCalculator.setDirection(ProgressDirection.RIGHT);
		} else {
			setProgressDirection(ProgressDirection.LEFT);
			offsetCalculator.setDirection(ProgressDirection.LEFT);
		}
		super.startOutAnimation();
		mVisible = true;
		return true;
	}

    @Override
    public void setProgress(float progress) {
        // Save our progress
        this.progress = progress;

        // With the fallback shown, the progress is only stored and onAnimationFinished turns it
        // into scrollOffset.
        if (!adapterEmpty) {
            innerScroller.setProgress(progress);
        }
    }
    
    @Override
    public void setProgressDirection(ProgressDirection direction) {
        super.setProgressDirection(direction);
        if (adapterEmpty) {
            offsetCalculator.setDirection(direction);
        } else {
            innerScroller.setProgressDirection(direction);
        }
    }
	@Override
	public void onDraw(Canvas canvas) {
		canvas.save();
		// Called every frame, so scrollOffset tracks the slide progress before anything is drawn.
		onAnimationFinished();
        canvas.translate(scrollOffset, 0);
		// Only one scroll source runs per frame, in this priority: loading animation, Scroller
		// fling, then settle animation.
		if (loadingAnimator.isRunning()) {
			Pair<Integer, Integer> newPosition = loadingAnimator.computeFrame();
			scrollTo(-newPosition.first);
            refreshScroll.updateRotation(newPosition.second);
		} else if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrY());
			if (mScroller.isFinished()) {
				settleScroll();
			}
		} else if (flingAnimator.isRunning()) {
			scrollTo((flingAnimator.getValue()));
		}
        boolean drawBanner = true;
        // While the list is pulled past its top, the refresh header fills the gap and the banner
        // is hidden for this frame.
        if (refreshEnabled && innerScroller.getLeadingGap() != 0) {
            
            refreshScroll.drawRefresh(canvas, innerScroller.getLeadingGap());
            drawBanner = false;
        }
        if (adapter != null && !adapter.isEmpty()) {
    		innerScroller.draw(canvas);
    	} else {
            if (refreshEnabled && innerScroller.getLeadingGap() != 0) {
                // Pushes the fallback child down by the pulled gap, so it moves with the pull as
                // the list would.
                canvas.translate(0, innerScroller.getLeadingGap());
            }
    		fallbackChild.draw(canvas);
    	}
		canvas.restore();
        // Drawn after restore, so the banner is not shifted by scrollOffset.
        if (drawBanner) {
            connectionStatus.draw(canvas, mWidth);
        }
        Showable currentIndicator = indicator;
        if (currentIndicator != null && innerScroller != null) {
            // The indicator stays visible while the scroller reports a remainder or the overscroll
            // is zero or below.
            if (innerScroller.getRemainder() != 0 || innerScroller.getOverscroll() <= 0) {
                currentIndicator.show();
            } else {
                currentIndicator.hide();
            }
        }
    }
    
	@Override
	public synchronized boolean endAnimation() {
		// Resets the inner slide progress so the list is drawn in its resting place.
		innerScroller.setProgress(0);
		return super.endAnimation();
	}


    public void startLoading() {
        // A registered refresh listener takes precedence; without one and without an adapter, the
        // fallback child is clicked instead.
        if (refreshListener != null){
            refreshListener.refresh();
        }else if (adapter == null) {
            fallbackChild.performClick();
        }
        refreshScroll.showLoading();
        // Uses 1.5 times the label height as the animator's base and the current gap as its delta;
        // onDraw applies each frame through scrollTo and rotates the arrow.
        loadingAnimator.setBase(refreshScroll.getHeight());
        loadingAnimator.setDelta(innerScroller.getLeadingGap());
        loadingAnimator.start();
    }
	
	@Override
	public void cancel() {
		setTouchState(TouchState.None);
		gestureHandler.cancel();
        activeTouchTarget.cancel();
        // Any pull left over from the cancelled gesture is animated back.
        settleScroll();
	}
	
	private void setTouchState(TouchState newState) {
	    if (touchState != newState) {
	        touchState =  newState;
	    }
	}
	@Override
	public boolean onTouch(MotionEvent event) {
		boolean rc = false;
		// Ignore any touches on scene that's animating in or out
		if (loadingAnimator.isRunning() || innerScroller.isAnimating() || isInProgress()) {
			return rc;
		}

		switch (touchState) {
		case None:
		    // The active target gets the first chance; once either side claims the event, the
		    // other is cancelled so the gesture is not handled twice.
		    if (activeTouchTarget.onTouch(event)) {
		        setTouchState(TouchState.InnerChild);
		        gestureHandler.cancel(); //preventing any further touch processing
		        rc = true;
		    } else if (gestureHandler.onTouch(event)) {
		        setTouchState(TouchState.Itself);
		        activeTouchTarget.cancel(); //preventing any further touch processing
		        rc = true;
		    }
		    break;
		case InnerChild:
		    rc = activeTouchTarget.onTouch(event);
		    break;
		case Itself:
		    rc = gestureHandler.onTouch(event);
		}
		int action = event.getAction();
		// The lock ends on up or cancel, or as soon as the locked handler stops claiming events;
		// the scroll then settles.
		if (touchState != TouchState.None && (MotionEvent.ACTION_UP == action || MotionEvent.ACTION_CANCEL == action || !rc)) {
		    setTouchState(TouchState.None);
            settleScroll();
        }
		return rc;
	}

    private void settleScroll() {

        // Total pull still showing at either end; zero means the list is at rest.
        int pullToRelease = innerScroller.getLeadingGap() + innerScroller.getTrailingOverscroll();

        // Settling waits until no fling, loading or earlier settle is running, so two animations
        // never fight.
        if (pullToRelease != 0 && mScroller.isFinished() && !loadingAnimator.isRunning() && !flingAnimator.isRunning()) {
            // Animates the overscroll by pullToRelease pixels, e.g. from 200 to 250 with a 50 px
            // leading gap; onDraw feeds each value to scrollTo.
            flingAnimator.setRange(innerScroller.getOverscroll(), pullToRelease + innerScroller.getOverscroll());
            flingAnimator.start();
        }
    }

	@Override
	public void onScroll(int distance) {
		if (distance != 0) {
			innerScroller.scrollBy(distance);
	        // limit the overscroll at both ends
	        int center = 0;
	        if (snapToCenter) {
	            center = mHeight / 2;
	        }
	        int lead = innerScroller.getLeadingGap();
	        int tail = innerScroller.getTrailingOverscroll();
	
	        // Pushes back the excess: with mHeight 800, center is 400, so a lead of 450 is trimmed
	        // with scrollBy(50), and a tail of -450 with scrollBy(-50). Either clamp also stops
	        // the fling.
	        if (lead > center) {
	            innerScroller.scrollBy(lead - center);
	            if (!mScroller.isFinished()) {
	                mScroller.abortAnimation();
	            }
	        } else if (tail < - center) {
	            innerScroller.scrollBy(center + tail);
	            if (!mScroller.isFinished()) {
	                mScroller.abortAnimation();
	            }
	        }
	            SurfaceView.getInstance().invalidateView();
		}
	}
    public void scrollTo(int y) {
        // Turns an absolute position into a delta: y 300 with overscroll 250 scrolls by 50.
        onScroll(y - innerScroller.getOverscroll());
    }
	
	@Override
	public void onFling(int direction, int distance, int velocityX, int velocityY) {
		// A fling that starts with the header in its release state starts a refresh instead of a
		// fling.
		if (refreshScroll.isReadyToRelease()) {
			startLoading();
		} else {
	        // Velocity is negated for the scroll direction, and the fling is bounded to five
	        // heights either way, e.g. ±4000 px for an 800 px view.
	        mScroller.fling(0, innerScroller.getOverscroll(), 0,
	                -velocityY, 0, 0, innerScroller.getOverscroll() - mHeight * 5, innerScroller.getOverscroll() + mHeight * 5);
		}
	}
	
	@Override
	public void onTouchDown() {
	    // A new touch stops every running scroll and resets the header label to its pull-down
	    // text.
	    mScroller.abortAnimation();
        flingAnimator.stop();
	    refreshScroll.showPullDown();
	}

	@Override
	public void finishAnimation() {
	}

	@Override
	public boolean isAnimated() {
		// The non-short-circuit OR checks every source, so any running animation keeps frames
		// coming.
		boolean rc = loadingAnimator.isRunning() | flingAnimator.isRunning();
		rc = rc | innerScroller.isAnimating();
		rc = rc | !mScroller.isFinished();
		rc = rc | isInProgress();
		rc = rc | fallbackChild.isAnimated();
		rc = rc | (indicator != null && indicator.isAnimating());
		return rc;
	}


    public void setAdapter(Adapter adapter) {
        // Setting the same adapter again does nothing; otherwise the observer moves to the new
        // adapter before the touch target is re-picked.
        if (this.adapter != adapter) {
            if (this.adapter != null) {
                this.adapter.unregisterDataSetObserver(mDataSetObserver);
            }
            this.adapter = adapter;
            innerScroller.setAdapter(adapter);
            if (this.adapter != null) {
                this.adapter.registerDataSetObserver(mDataSetObserver);
            }
            updateTouchTarget();
        }
    }

    private void updateTouchTarget() {
        if (adapter == null || adapter.isEmpty()) {
            activeTouchTarget = fallbackChild;
            adapterEmpty = true;
        } else {
            activeTouchTarget = innerScroller;
            adapterEmpty = false;
        }
    }


	@SuppressLint("WrongCall")
	public void setInnerChild(PluginSliderChild fallbackChild) {
	    this.fallbackChild = fallbackChild;
        this.fallbackChild.setAnimated(false);
        // The new child is measured with the current size, since onMeasure may not run again.
        this.fallbackChild.onMeasure(mWidth, mHeight);
        // The new child becomes the touch target only when there are no items to show.
        if (adapter == null || adapter.isEmpty()) {
            adapterEmpty = true;
            activeTouchTarget = fallbackChild;
        }
	}

    @Override
	protected void onAnimationFinished() {
        // A nonzero layerIndex is used as the slide distance; otherwise the view's width is.
        int span = layerIndex != 0 ? layerIndex : mWidth;
		if (adapterEmpty) {
		    if (progressAnimator.isRunning()) {
		        progress = progressAnimator.updateProgress();
		        // Fallback path: the offset follows the progress times the span, then shifts by a
		        // full width, adding mWidth for LEFT and subtracting it otherwise.
		        scrollOffset = (int) (span * offsetCalculator.computeOffset(progress));
		        boolean isLeft = progressDirection == ProgressDirection.LEFT;
		        scrollOffset += isLeft ? mWidth : -mWidth;
		    } else {
                scrollOffset = (int) (span * offsetCalculator.computeOffset(getProgress()));
            }
        } else {
            if (progressAnimator.isRunning()) {
                innerScroller.setProgress(progressAnimator.updateProgress());
                // List path: the inner scroller animates its own content, and the whole layer
                // holds at plus or minus span until the animation stops.
                if (shouldSlideLeft()) {
                    scrollOffset = span;
		        } else {
			        scrollOffset = -span;
		        }
		    } else {
			    scrollOffset = 0;
		    }
        }
    }

    @Override
    public void onStart(TimedValueAnimator animation) {
        if (shouldSlideLeft()) {
            // Moves the view a full width off screen before the first frame, on the side given by
            // orientation.
            scrollOffset = mWidth;
        } else {
            scrollOffset = -mWidth;
        }
    }

    @Override
    public void onEnd(TimedValueAnimator animation) {
        // Clears inner progress before the external listener is told the animation ended.
        innerScroller.setProgress(0);
        if (scrollListener != null) {
            scrollListener.onEnd(animation);
        }
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
    }
    
    public void setSnapToCenter(boolean snapToCenter) {
        this.snapToCenter = snapToCenter;
    }
    
    public void setScrollListener(TimedValueAnimator.AnimationListener listener) {
        this.scrollListener = listener;
    }
    
    @Override
    public void setSlidingView(Showable indicator) {
        this.indicator = indicator;
    }


}

/*
 * Turns slide progress from the sliding controller into a vertical scroll offset between paged
 * screens. On the first non-zero progress of a slide it picks the neighbouring screen and has the
 * paged adapter prefill it; later calls only rescale the offset. When the slide completes,
 * onScroll makes the new screen current so the adapter can swap in the prefilled buffer. A
 * progress of 0 cancels the pending screen. ScrollAnimator produces offset and rotation frames for
 * the refresh animation.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.util.Pair;

import com.evririo.lockscreen.ui.sliderPlugin.FloatAnimator;
import com.evririo.lockscreen.ui.sliderPlugin.SlidingControler;
import com.evririo.lockscreen.ui.sliderPlugin.Showable;

public class SlidingScrollController implements SlidingControler.ScrollListener, SlidingViewAware {
	/**
	 * Maps FloatAnimator progress from 0 to 1 to a pair of scroll offset and rotation, with the
	 * rotation growing linearly up to totalTime. Up to startThreshold the offset moves from
	 * base+delta to base; e.g. base 0 and delta 100 at 0.05 give 50. Between the thresholds the
	 * offset stays at base, and past endThreshold base 100 at 0.9 gives about 50.
	 */
	static class ScrollAnimator {
		private long duration = 2*1000;
		private final float startThreshold;
		private final float endThreshold;
		/**
		 * 480*3/2 = 720.
		 */
		private long totalTime = 480*3/2;
		private int delta = 0;
		private int base = 0;	
		private FloatAnimator timer = new FloatAnimator();
		
		public ScrollAnimator() {
			startThreshold = 0.1f;
			endThreshold = 0.8f;
			timer.setDuration(duration);
		}

		public void setBase(int base) {
			this.base = base;
		}
		
		/**
		 * Takes an absolute end value and stores it relative to base, so setBase must be called
		 * first.
		 */
		public void setDelta(int finish) {
			this.delta = finish - base;
		}

		public void setDuration(long duration) {
			this.duration = duration;
			timer.setDuration(this.duration);
		}
		
		public void start() {
			timer.start();
		}
		
		public boolean isRunning() {
			return timer.isRunning();
		}
		public Pair<Integer, Integer> computeFrame() {
			float position = timer.getProgress();
			int param2 = (int) (totalTime * position);			
			int param1 = base;
			if (position <= startThreshold)
				param1 = (int) (base + (1- position/startThreshold)*delta);
			else if (position >= endThreshold)
				param1 = (int) (base * (1- position)/(1-endThreshold));
			return new Pair<Integer, Integer>(param1, param2);
		}		
	}
	
	private int mCurrentScreen;	
	private int pendingScreen = -1;

	private int scrollOffset;
	private boolean edgeReached;
	private boolean animating;
	private RefreshScroll refresher;
	private PagedAdapterObserver pagedAdapter;
	private ScrollAnimator animator;	
	private Showable slidingView;
	private boolean circular;	
	
	@Override
	public void onSlide( float progress ) {		
		if (pagedAdapter != null) {
			if (animating)
				applyAnimationFrame();
			else if (progress == 0) {
				// if canceled
				scrollOffset = 0;
				pendingScreen = -1;
				pagedAdapter.setPendingScreen(pendingScreen);
				refresher.showPullDown();
			}
			else if (progress > 1 || progress < -1)
				return;			
			else {
				if (pendingScreen == -1) {
					// Negative progress targets the previous screen and positive progress targets
					// the next one.
					pendingScreen = progress < 0 ? getCurrentScreen()-1 : getCurrentScreen() + 1;
					boolean outsideMax = pendingScreen < 0 || pendingScreen >= pagedAdapter.getCount(); 
					
					// Past either end, circular mode wraps to the opposite end; otherwise the
					// target is clamped, which at an edge is the current screen.
					if (outsideMax) {
						if (circular)
							pendingScreen = progress < 0 ? pagedAdapter.getCount()-1 : 0;
						else
							pendingScreen = progress < 0 ? 0 : pagedAdapter.getCount()-1;
					}
					
					// the border stops the slide unless sliding is circular
					edgeReached = outsideMax && !circular;
					pagedAdapter.setPendingScreen(pendingScreen);
				}

				// The offset is the progress fraction of the page height, with its sign flipped;
				// e.g. mHeight 800 and progress 0.25 give -200, while -0.25 gives 200.
				scrollOffset= (int) (pagedAdapter.mHeight * Math.abs(progress));
				scrollOffset *= progress < 0 ? 1 : -1;
				if (animating) {
					scrollOffset =Math.max(scrollOffset, refresher.getHeight());
				}
			}
		}
	}

	private void applyAnimationFrame() {
		if (animator.isRunning()) {
			Pair<Integer, Integer> frame=animator.computeFrame();
			refresher.updateRotation(frame.second);
			scrollOffset = frame.first;
		}
	}

	@Override
	public void onScroll( int oldPosition, int newPosition ) {
		scrollOffset = 0;
		setCurrentScreen(newPosition);
		pendingScreen = -1;
		
		if (pagedAdapter != null) {
			// Called while the adapter's pending screen is still set, so a match swaps in the
			// prefilled buffer; the pending screen is cleared only afterwards.
			pagedAdapter.setCurrentScreen(getCurrentScreen());
			pagedAdapter.setPendingScreen(pendingScreen);
		}
	}
	
	
	@Override
	public void setSlidingView( Showable view ) {
		slidingView = view;
	}
	

	private int getCurrentScreen() {
		return mCurrentScreen;
	}
	
	private void setCurrentScreen(int screen) {
		mCurrentScreen = screen;
	}
}

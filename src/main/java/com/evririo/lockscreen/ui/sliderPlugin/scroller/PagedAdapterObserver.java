/*
 * Keeps the item views for a paged list in which each screen shows itemsPerScreen consecutive
 * adapter items, held in a ScreenBuffer. There are two buffers: one for the current screen and one
 * prefilled for the screen the user is moving toward. setPendingScreen fills the second buffer,
 * and setCurrentScreen swaps the two when the target matches, so no views are rebuilt at the end
 * of a swipe. Views replaced in a buffer go to per-type queues, and obtainView hands them back to
 * the adapter as the convertView.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.Adapter;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.surface.SurfaceView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class PagedAdapterObserver extends DataSetObserver {
	private int mCount;
	private int itemsPerScreen;
	private int viewHeight;
	int mWidth;
	int mHeight;
	private int mCurrentScreen;
	private int pendingScreen;
	private ScreenBuffer currentBuffer = new ScreenBuffer();
	private ScreenBuffer nextBuffer = new ScreenBuffer();
	Adapter adapter;
	private List<BlockingQueue<View>> recycledViews;
	
	class ScreenBuffer {
		PagedAdapterObserver owner = PagedAdapterObserver.this;
		private List<View> views = new ArrayList<View>();
		private int pendingIndex;

		/**
		 * Screen n starts at item n*itemsPerScreen; e.g. with 4 items per screen, screen 2 fills
		 * items 8 to 11. A slot that already holds a view is replaced in place and the old view is
		 * recycled. Past the end of the data, an existing slot receives null and a new slot is not
		 * added.
		 */
		public synchronized void fillViews(int firstItem) {
			for(int i=0; i<owner.itemsPerScreen; ++i)
				if (views.size() > i) {
					View oldView = views.get(i);
					int position = firstItem + i;
					View newView = owner.obtainView(position);
					views.set(i, newView);					
					owner.recycleView(oldView, position);
				} else {
					View newView = owner.obtainView(firstItem + i);
					if (newView != null) {
						views.add(newView);
					}
				}
			pendingIndex = -1;
		}						
	}
	
	@Override
	public void onChanged() {
		currentBuffer.fillViews(mCurrentScreen * itemsPerScreen);
		SurfaceView.getInstance().invalidateView();
	}
	
	public int getCount() {
		return adapter.getCount();
	}

	public void setCurrentScreen(int screen) {
		// A matching pending screen was prefilled by setPendingScreen, so swapping the buffers
		// makes it current without rebuilding, and the old current buffer becomes the spare.
		if (screen == pendingScreen) {
			ScreenBuffer oldBuf = currentBuffer;
			currentBuffer = nextBuffer;
			nextBuffer = oldBuf;
			pendingScreen = -1;
		}
		else
			currentBuffer.fillViews(screen * itemsPerScreen);
		mCurrentScreen = screen;
	}

	public void setPendingScreen(int screen) {
		pendingScreen = screen;
		// -1 means there is no pending screen, so nothing is prefilled.
		if (pendingScreen != -1) {
			nextBuffer.fillViews(pendingScreen * itemsPerScreen);
		}
	}
	
	public View obtainView(int position) {
		if (position < adapter.getCount()) {
			View result = null;			
			// reuse a recycled view of the same type, if any
			int type = adapter.getItemViewType(position);
			// Items of IGNORE_ITEM_VIEW_TYPE always get a fresh view. The queues are built lazily
			// on first use, one per adapter view type.
			if (type != Adapter.IGNORE_ITEM_VIEW_TYPE) {
				if (recycledViews == null) {
					recycledViews = new ArrayList<BlockingQueue<View>>();
					for (int t = 0; t < adapter.getViewTypeCount(); ++t)
						recycledViews.add(new LinkedBlockingQueue<View>());
				}
				result = recycledViews.get(type).poll();				
			}
			result = adapter.getView(position, result, null);
			// The type tag lets recycleView return the view to the queue matching its type.
			result.setTag(R.id.view_reuse_tag, type);
			
			// Every item is forced to the full width and the fixed viewHeight.
			result.measure(
					View.MeasureSpec.makeMeasureSpec(mWidth, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(viewHeight, View.MeasureSpec.EXACTLY));
			result.layout(0, 0, mWidth, result.getMeasuredHeight());
			return result; 
		}
		return null;
	}

	void recycleView(View view, int position) {
		if (view != null) {
			Object tagTemp = view.getTag(R.id.view_reuse_tag);
			if (tagTemp instanceof Integer) {
				int oldViewType = (Integer) tagTemp;
		  		if (oldViewType != Adapter.IGNORE_ITEM_VIEW_TYPE) recycledViews.get(oldViewType).offer(view);
			}
		}
	}
}

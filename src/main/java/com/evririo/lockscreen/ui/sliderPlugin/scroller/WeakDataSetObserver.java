/*
 * Forwards data-set callbacks to an observer it holds only weakly, so an adapter it is registered
 * with does not keep that observer alive; after collection, callbacks are ignored.
 */
package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import android.database.DataSetObserver;

import java.lang.ref.WeakReference;

public class WeakDataSetObserver extends DataSetObserver {
	private final WeakReference<DataSetObserver> observerRef;

	public WeakDataSetObserver(DataSetObserver observer) {
		observerRef = new WeakReference<DataSetObserver>(observer);
	}

	@Override
	public void onChanged() {
		DataSetObserver source = observerRef.get();
		if(source !=null) source.onChanged();
	}

	@Override
	public void onInvalidated() {
		DataSetObserver source = observerRef.get();
		if(source !=null) source.onInvalidated();
	}
}

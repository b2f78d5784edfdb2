package com.evririo.lockscreen.ui.sliderPlugin.scroller;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import org.junit.Test;

/**
 * The paged scroller bounds its screens by the count of the adapter it observes.
 */
public class PagedAdapterObserverTest {

    @Test
    public void theCountIsTheAdaptersCount() {
        final PagedAdapterObserver observer = new PagedAdapterObserver();
        observer.adapter = new BaseAdapter() {
            @Override public int getCount() { return 3; }
            @Override public Object getItem(int position) { return position; }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convertView, ViewGroup parent) { return null; }
        };
        assertEquals(3, observer.getCount());
    }
}

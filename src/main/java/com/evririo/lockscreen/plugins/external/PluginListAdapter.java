/*
 * List adapter that forwards count, items and views to a ContentAdapter picked by template number
 * in create. -1 selects RecommendationAdapter, 0 selects Template1Adapter, 1 selects
 * Template2Adapter, and any other number throws. The delegate gets this adapter as its callback,
 * so it can read the size set through setSize.
 */
package com.evririo.lockscreen.plugins.external;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.evririo.lockscreen.plugins.external.templates.ContentAdapter;
import com.evririo.lockscreen.plugins.external.templates.RecommendationAdapter;
import com.evririo.lockscreen.plugins.external.templates.Template1Adapter;
import com.evririo.lockscreen.plugins.external.templates.Template2Adapter;

public class PluginListAdapter extends BaseAdapter {

	/**
	 * Both dimensions stay 0 until setSize is called.
	 */
	int mWidth = 0;
	int mHeight = 0;
	
	private ContentAdapter contentDelegate;

	/**
	 * Private, so create is the only way to build one and contentDelegate is always set.
	 */
	private PluginListAdapter() {
		super();
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public int getWidth() {
		return mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	@Override
	public int getCount() {
		return contentDelegate.getContentSize();
	}

	@Override
	public Object getItem(int position) {
		return contentDelegate.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids are not stable when the contents change.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return contentDelegate.getView(position, convertView, parent);
	}

    public static PluginListAdapter create(Bundle[] items, int templateType, String src) {
        PluginListAdapter adapter = new PluginListAdapter();
        switch (templateType) {
            case -1:
                adapter.contentDelegate = new RecommendationAdapter(src);
                break;
            case 0:
                adapter.contentDelegate = new Template1Adapter(src);
                break;
            case 1:
                adapter.contentDelegate = new Template2Adapter();
                break;
            default:
                throw new RuntimeException("unknown template");
        }
        // The callback is set before the contents, so the delegate holds its back-reference when
        // setContents runs.
        adapter.contentDelegate.setCallback(adapter);
        adapter.contentDelegate.setContents(items);
        return adapter;
    }

}

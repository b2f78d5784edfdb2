/*
 * Shared base for the template adapters. It holds the parsed ContentItem array, the
 * PluginListAdapter that hosts the items, and a bitmap throttle built around that adapter.
 * Subclasses fill contents in setContents and read it by position when binding views. setCallback
 * must run before a subclass uses getCallback() or throttle, since both start as null.
 */
package com.evririo.lockscreen.plugins.external.templates;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.plugins.external.ContentItem;
import com.evririo.lockscreen.plugins.external.PluginListAdapter;
import com.evririo.lockscreen.utils.ThrottledBitmapUpdater;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;

public abstract class BaseTemplateAdapter implements ContentAdapter {

    protected final Context context = Application.getInstance();
    protected ContentItem[] contents;

    private PluginListAdapter callback;

    protected BitmapTarget throttle;

    @Override
    public Object getItem(int position) {
        return getContentAt(position);
    }

    @Override
    public int getContentSize() {
        // Before any setContents call the size is 0.
        return contents == null ? 0 : contents.length;
    }

    @Override
    public void setCallback(PluginListAdapter callback) {
        this.callback = callback;
        // Each call builds a new throttle around the new callback, so the throttle always reports
        // to the current one.
        throttle = new ThrottledBitmapUpdater(this.callback, 500L);
    }

    public PluginListAdapter getCallback() {
        return callback;
    }

    public ContentItem getContentAt(int index) {
        // There is no bounds check: a position outside the array throws, and so does any call
        // before contents is set.
        return contents[index];
    }

    /**
     * Caches a card's child views. Each template fills only the fields its layout has and leaves
     * the rest null.
     */
    protected static class ViewHolder {
        TextView title1;
        TextView subtitle2;
        TextView subtitle;
        ImageView image;
        ImageView topAction;
        LinearLayout strip;
        TextView itemText;
        View layout;
        RelativeLayout mainLayout;
        View divider;
    }
}

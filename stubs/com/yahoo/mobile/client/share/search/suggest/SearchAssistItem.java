/*
 * Stand-in for the Yahoo search SDK (not served by any registry): the view of one search assist (suggestion)
 * entry. The stand-in shows no suggestions, so it is only kept with its controller.
 */
package com.yahoo.mobile.client.share.search.suggest;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.yahoo.mobile.client.share.search.interfaces.ISearchAssistController;

public class SearchAssistItem extends LinearLayout {

    private ISearchAssistController controller;

    public SearchAssistItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchAssistItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setSearchController(ISearchAssistController controller) {
        this.controller = controller;
    }
}

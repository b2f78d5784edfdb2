package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Filters the active page's search list as the text changes. The list shows only while there is
 * text; the search key closes the keyboard.
 */
class SearchTextWatcher implements TextWatcher, TextView.OnEditorActionListener {

    private final StarterPagerAdapter pagerAdapter;
    private final FrameLayout resultsPanel;

    SearchTextWatcher(StarterPagerAdapter pagerAdapter, FrameLayout resultsPanel) {
        this.pagerAdapter = pagerAdapter;
        this.resultsPanel = resultsPanel;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        final GalleryPage page = pagerAdapter.getActivePage();
        if (page == null || page.getListView() == null) {
            return;
        }
        page.getFilter().filter(s);
        page.getListView().setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
            final InputMethodManager imm =
                    (InputMethodManager) resultsPanel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            return true;
        }
        return false;
    }
}

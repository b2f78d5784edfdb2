package com.evririo.lockscreen.plugins.startergallery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Opens and closes the gallery search: the search bar with the keyboard, and over the pages the
 * results panel holding the active page's search list.
 */
class SearchViewHelper {

    private final Context context;
    private final StarterPagerAdapter pagerAdapter;
    private final ViewGroup searchBar;
    private final EditText searchEditText;
    private final FrameLayout resultsPanel;

    SearchViewHelper(Context context, StarterPagerAdapter pagerAdapter, ViewGroup searchBar,
                     EditText searchEditText, FrameLayout resultsPanel) {
        this.context = context;
        this.pagerAdapter = pagerAdapter;
        this.searchBar = searchBar;
        this.searchEditText = searchEditText;
        this.resultsPanel = resultsPanel;
    }

    void openSearch() {
        final GalleryPage page = pagerAdapter.getActivePage();
        final View listView = page == null ? null : page.getListView();
        if (listView == null) {
            return;
        }
        if (listView.getParent() != resultsPanel) {
            if (listView.getParent() instanceof ViewGroup) {
                ((ViewGroup) listView.getParent()).removeView(listView);
            }
            resultsPanel.removeAllViews();
            resultsPanel.addView(listView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        // Empty text: the list stays hidden until something is typed (see SearchTextWatcher).
        searchEditText.getText().clear();
        listView.setVisibility(View.INVISIBLE);
        searchBar.setVisibility(View.VISIBLE);
        resultsPanel.setVisibility(View.VISIBLE);
        searchEditText.requestFocus();
        getInputMethodManager().showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * @return true when search was open and is now closed
     */
    boolean closeSearch(Activity activity) {
        if (!isSearchActive()) {
            return false;
        }
        final View focus = activity == null ? null : activity.getCurrentFocus();
        getInputMethodManager().hideSoftInputFromWindow(
                focus != null ? focus.getWindowToken() : searchEditText.getWindowToken(), 0);
        searchEditText.getText().clear();
        searchBar.setVisibility(View.GONE);
        resultsPanel.setVisibility(View.GONE);
        resultsPanel.removeAllViews();
        return true;
    }

    boolean isSearchActive() {
        return searchBar.getVisibility() == View.VISIBLE;
    }

    String getSearchText() {
        return searchEditText.getText().toString();
    }

    String getActivePageName() {
        final GalleryPage page = pagerAdapter.getActivePage();
        return page == null ? null : page.getName();
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}

/*
 * Supplies the Yahoo SDK with the search header's views by looking up child views by id and
 * keeping the controller that the SDK hands over. Each getter does its lookup on every call, and
 * getSearchEditText also turns on search-key reporting when the box is a YahooSearchEditText.
 */
package com.evririo.lockscreen.plugins.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evririo.lockscreen.go.R;
import com.yahoo.mobile.client.share.search.interfaces.ISearchController;
import com.yahoo.mobile.client.share.search.interfaces.ISearchViewHolder;

public class YahooHeaderViewHolder extends LinearLayout implements ISearchViewHolder{

    /**
     * Stored by setSearchController and returned as-is by getSearchController.
     */
    private ISearchController searchController;

    public YahooHeaderViewHolder(Context context) {
        super(context);
    }

    public YahooHeaderViewHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YahooHeaderViewHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSearchController(ISearchController iSearchController) {
        this.searchController = iSearchController;
    }

    public ISearchController getSearchController() {
        return searchController;
    }

    @Override
    public EditText getSearchEditText() {
        // The cast fails for a view that is not an EditText, and findViewById returns null when
        // the id is not present.
        EditText editText = (EditText)findViewById(R.id.search_edit_text);
        if (editText instanceof YahooSearchEditText) {
            ((YahooSearchEditText)editText).setEnableOnSearchKeyPressReporting(true);
        }
        return editText;
    }

    @Override
    public View getVoiceSearchButton() {
        return findViewById(R.id.voice_search_btn);
    }

    @Override
    public View getClearTextButton() {
        return findViewById(R.id.clear_text_btn);
    }

    @Override
    public int getSearchViewHeightOffset() {
        // Reports no extra height offset for the search view.
        return 0;
    }

    @Override
    public void onVoiceSearchAvailabilityChanged(boolean b) {

    }

    @Override
    public void onFocusChanged(EditText editText, boolean b) {

    }

    @Override
    public void onTabChanged(int i) {

    }
}

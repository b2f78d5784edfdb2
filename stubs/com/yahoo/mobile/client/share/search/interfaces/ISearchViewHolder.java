/*
 * Stand-in for the Yahoo search SDK (not served by any registry): a custom search header (search box and its
 * buttons) that the search screen shows.
 */
package com.yahoo.mobile.client.share.search.interfaces;

import android.view.View;
import android.widget.EditText;

public interface ISearchViewHolder {

    void setSearchController(ISearchController controller);

    EditText getSearchEditText();

    View getVoiceSearchButton();

    View getClearTextButton();

    int getSearchViewHeightOffset();

    void onVoiceSearchAvailabilityChanged(boolean available);

    void onFocusChanged(EditText editText, boolean hasFocus);

    void onTabChanged(int tab);
}

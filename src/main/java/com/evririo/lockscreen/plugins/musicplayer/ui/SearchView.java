/*
 * Provides a search field whose text feeds a results adapter on every edit. A back arrow returns
 * through the navigator and hides the keyboard. The owning page is passed to the adapter. reset
 * and onShown let the owner clear the search, or focus it with the keyboard raised.
 */
package com.evririo.lockscreen.plugins.musicplayer.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.adapter.SearchAdapter;

public class SearchView extends LinearLayout {

    private final EditText searchEdit;
    private final SearchAdapter searchAdapter;
    private final PageNavigator navigator;
    private final MusicPlayerListView resultsList;
    private final MusicPlayerPage page;

    public SearchView(Context context, final PageNavigator navigator, MusicPlayerPage page) {
        super(context);
        this.navigator = navigator;
        this.page = page;

        final View contentView = inflate(context, R.layout.music_player_search_view, this);

        searchEdit = (EditText) contentView.findViewById(R.id.music_player_search_text_edit);
        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // The adapter field is read when the text changes, not when the watcher is added, so
            // it is already set by the time any edit arrives.
            @Override
            public void afterTextChanged(Editable s) {
                searchAdapter.setData(s.toString());
            }
        });
        contentView.findViewById(com.evririo.lockscreen.go.R.id.music_player_playlist_header_back_arrow).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigator.refresh();
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        });

        searchAdapter = new SearchAdapter(context, page);
        resultsList = (MusicPlayerListView) contentView.findViewById(R.id.music_player_search_list);
        resultsList.setAdapter(searchAdapter);
    }

    public void reset() {
        // Clearing the text fires afterTextChanged with an empty query before the adapter is
        // cleared.
        searchEdit.getText().clear();
        searchAdapter.clear();
    }

    public void onShown() {
        // Focus must be on the field before showSoftInput, which opens the keyboard for that view.
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, 0);

    }
}

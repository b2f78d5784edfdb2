/*
 * Shows the search suggestions list, using the adapter from the hosting activity's suggestion
 * controller. It also manages the soft keyboard: it asks the host to show it on resume and to hide
 * it whenever the list's scroll state changes.
 */
package com.evririo.lockscreen.plugins.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.evririo.lockscreen.go.R;

public class SuggestionsFragment extends Fragment {

    private SearchHost host;
    private ListView suggestionsList;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The hosting activity must implement SearchHost, or this cast fails; onCreateView relies
        // on host being set here.
        host = (SearchHost) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView =
                (ViewGroup) inflater.inflate(R.layout.search_suggestion_layout, container, false);

        suggestionsList = (ListView) rootView.findViewById(R.id.suggestions_list);
        suggestionsList.setAdapter(host.getSuggestionsController().getAdapter());
        suggestionsList.setOnScrollListener(scrollListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        host.showKeyboard();
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(final AbsListView view, final int scrollState) {
            // Fires on every state change, including the return to idle, so any scroll of the list
            // dismisses the keyboard.
            host.hideKeyboard();
        }

        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
            //do nothing
        }
    };
}

/*
 * Stand-in for the Yahoo search SDK (not served by any registry): its search screen. It shows the app's custom
 * search header over an empty results area; without the Yahoo service it has no results or suggestions to show,
 * so a submitted query only stays in the search box. The app's own search screen is used unless the provider is
 * Yahoo.
 */
package com.yahoo.mobile.client.share.search.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;
import com.yahoo.mobile.client.share.search.interfaces.ISearchController;
import com.yahoo.mobile.client.share.search.interfaces.ISearchViewHolder;

public class SearchActivity extends Activity implements ISearchController {

    private static final String TAG = "YahooSearchActivity";

    private static final String EXTRA_CUSTOM_HEADER = "yahoo_search_custom_header";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yahoo_search_activity);
        final int headerLayout = getIntent().getIntExtra(EXTRA_CUSTOM_HEADER, 0);
        if (headerLayout != 0) {
            final ViewGroup bar = (ViewGroup) findViewById(R.id.search_bar_container);
            LayoutInflater.from(this).inflate(headerLayout, bar, true);
            if (bar.getChildAt(0) instanceof ISearchViewHolder) {
                attachHeader((ISearchViewHolder) bar.getChildAt(0));
            }
        }
    }

    private void attachHeader(ISearchViewHolder header) {
        header.setSearchController(this);
        final EditText box = header.getSearchEditText();
        if (box != null) {
            box.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                        submitQueryString(v.getText().toString());
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void submitQueryString(String query) {
        Log.d(TAG, "no search service for: " + query);
    }

    /**
     * Builds the intent that opens the search screen with its options.
     */
    public static class IntentBuilder {

        private final Bundle extras = new Bundle();

        /** The layout of the search header (an {@link ISearchViewHolder}). */
        public IntentBuilder setCustomHeader(int layoutId) {
            extras.putInt(EXTRA_CUSTOM_HEADER, layoutId);
            return this;
        }

        /** The layout of a search assist entry. */
        public IntentBuilder setCustomSearchAssist(int layoutId) {
            extras.putInt("yahoo_search_custom_search_assist", layoutId);
            return this;
        }

        public IntentBuilder showContactSuggestions(boolean show) {
            extras.putBoolean("yahoo_search_contact_suggestions", show);
            return this;
        }

        public IntentBuilder showAppSuggestions(boolean show) {
            extras.putBoolean("yahoo_search_app_suggestions", show);
            return this;
        }

        public IntentBuilder setNumberOfHistoryItems(int count) {
            extras.putInt("yahoo_search_history_items", count);
            return this;
        }

        public Intent buildIntent(Context context) {
            return createIntent(context).putExtras(extras);
        }

        /** The intent of the screen to open; a subclass names its own screen. */
        protected Intent createIntent(Context context) {
            return new Intent(context, SearchActivity.class);
        }
    }
}

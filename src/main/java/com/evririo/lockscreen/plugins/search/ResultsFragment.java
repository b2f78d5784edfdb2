package com.evririo.lockscreen.plugins.search;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.plugins.webview.WebView;
import com.evririo.lockscreen.plugins.webview.WebViewEventAdapter;
import com.evririo.lockscreen.utils.Logger;

/**
 * Shows the provider's web results for the host's query, and tells the caller of the search screen whether a
 * search was made ({@link #EXTRA_SUCCESSFUL_SEARCH_MADE}).
 */
public class ResultsFragment extends Fragment {

    private static final String TAG = ResultsFragment.class.getSimpleName();

    /** Result extra: true once a results page has loaded, false when the last one failed. */
    public static final String EXTRA_SUCCESSFUL_SEARCH_MADE = "successful_search_made";

    private SearchHost host;
    private WebView webView;
    private String shownQuery;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        host = (SearchHost) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setEventsListener(new WebViewEventAdapter() {
            private boolean failed;

            @Override
            public void onPageStarted(android.webkit.WebView view, String url, android.graphics.Bitmap favicon) {
                failed = false;
            }

            @Override
            public void onReceivedError(android.webkit.WebView view, int errorCode, String description,
                                        String failingUrl) {
                failed = true;
                setSearchResult(false);
            }

            @Override
            public void onPageFinished(android.webkit.WebView view, String url) {
                if (!failed) {
                    setSearchResult(true);
                }
            }
        });
        shownQuery = null;
        return webView;
    }

    @Override
    public void onResume() {
        super.onResume();
        webView.onResume();
        final String query = host.getQueryText();
        if (!TextUtils.isEmpty(query) && !query.equals(shownQuery)) {
            shownQuery = query;
            webView.loadUrl(buildResultsUrl(host.getProviderEntity(), query));
        }
    }

    @Override
    public void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        webView.destroy();
        webView = null;
        super.onDestroyView();
    }

    /**
     * Goes back in the results.
     *
     * @return true if there was a page to go back to
     */
    public boolean handleBackButton() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    /**
     * @return the provider's results address for the query: the query (URL-encoded) in place of "%s", or added as
     * the "q" parameter when the address has no "%s"
     */
    static String buildResultsUrl(SearchProviderEntity provider, String query) {
        final String template = provider.getProviderParams();
        if (template.contains("%s")) {
            return template.replace("%s", Uri.encode(query));
        }
        return Uri.parse(template).buildUpon().appendQueryParameter("q", query).build().toString();
    }

    private void setSearchResult(boolean success) {
        final Activity activity = getActivity();
        Logger.d(TAG, "search results loaded: " + success);
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_SUCCESSFUL_SEARCH_MADE, success));
        }
    }
}

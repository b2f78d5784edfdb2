package com.evririo.lockscreen.mznotifications.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evririo.lockscreen.mznotifications.MagazineEventsListener;

/**
 * Full-screen magazine reader: shows the URL of the intent's "magazine_url_bundle_key" extra in a
 * {@link MagazineReaderView} and hands it the activity's back key, results and lifecycle.
 */
public class BaseActivity extends Activity implements PullToRefreshHost, MagazineEventsListener {

    private static final String MAGAZINE_URL_BUNDLE_KEY = "magazine_url_bundle_key";

    private MagazineReaderView readerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readerView = new MagazineReaderView(this, this);
        setContentView(readerView);
        final String url = getIntent().getStringExtra(MAGAZINE_URL_BUNDLE_KEY);
        if (url != null) {
            readerView.loadContent(url, url);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        readerView.onResume();
    }

    @Override
    protected void onPause() {
        readerView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        readerView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!readerView.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        readerView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Activity getHostActivity() {
        return this;
    }

    @Override
    public boolean isPullToRefreshEnabled() {
        return true;
    }

    @Override
    public void onContentDisplayed() {
    }

    @Override
    public void onInitFeedsLoaded() {
    }

    /** The reader opens articles itself. */
    @Override
    public boolean onArticleClicked(String url) {
        return false;
    }
}

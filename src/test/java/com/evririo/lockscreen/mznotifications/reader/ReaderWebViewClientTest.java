package com.evririo.lockscreen.mznotifications.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.mznotifications.source.NotificationSource;
import com.evririo.lockscreen.plugins.webview.FileChooserResultHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReaderWebViewClientTest {

    /** Records what the client hands to the reader. */
    private static final class Reader implements WebChromeCallbacks {
        Boolean errorShown;

        @Override public void onProgressChanged(boolean isLoading, int progress) { }
        @Override public void setRefreshEnabled(boolean isErrorPageShown) { errorShown = isErrorPageShown; }
        @Override public void setPageLoading(String url, boolean isReload) { }
        @Override public void onOpenFileChooser(FileChooserResultHandler callback, String acceptTypes) { }
        @Override public boolean onCreateWindow(Message resultMsg) { return false; }
        @Override public void onCloseWindow(WebView window) { }
        @Override public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) { }
        @Override public void onHideCustomView() { }
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    }

    @Test
    public void webLinksStayInTheReaderAndOtherSchemesGoToTheirApp() {
        Application app = RuntimeEnvironment.getApplication();
        ReaderWebViewClient client = new ReaderWebViewClient(new Reader(), app);
        WebView webView = new WebView(app);

        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.com/article"));
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=x"));
        market.addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.example.store";
        store.activityInfo.name = "StoreActivity";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);

        assertTrue(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=x", started.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "unknown-scheme://x"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.mz_sdk_app_not_installed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theReaderOfANotificationRunsThePagesScriptAndItsWindows() {
        Application app = RuntimeEnvironment.getApplication();
        NotificationReaderActivity reader = Robolectric.buildActivity(NotificationReaderActivity.class,
                NotificationReaderActivity.getIntent(app, "https://example.com/story", NotificationSource.SourceType.MAGAZINE))
                .setup().get();

        WebView page = reader.findViewById(R.id.mz_sdk_webview);
        assertEquals("https://example.com/story", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getJavaScriptEnabled());
        assertTrue(page.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(page.getSettings().supportMultipleWindows());
    }

    @Test
    public void aFailedPageShowsTheErrorViewUntilReset() {
        Application app = RuntimeEnvironment.getApplication();
        Reader reader = new Reader();
        ReaderWebViewClient client = new ReaderWebViewClient(reader, app);
        WebView webView = new WebView(app);

        client.onReceivedError(webView, -2, "host lookup", "https://example.com");
        client.onPageFinished(webView, "https://example.com");
        assertTrue(reader.errorShown);
        assertTrue(client.isError());

        client.resetError();
        client.onPageFinished(webView, "https://example.com");
        assertFalse(reader.errorShown);
    }
}

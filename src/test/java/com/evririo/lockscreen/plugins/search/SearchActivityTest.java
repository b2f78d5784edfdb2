package com.evririo.lockscreen.plugins.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.search.persistent.SearchDatabase;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.plugins.search.suggestions.ContactSuggestionProvider;
import com.evririo.lockscreen.plugins.webview.WebView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import okhttp3.mockwebserver.MockWebServer;

/**
 * The search starter opens the search screen with the stored provider; a typed query shows that provider's
 * results page and tells the lock screen whether a search was made.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    private final Application app = Application.getInstance();
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aTypedQueryShowsTheProvidersResultsAndSetsTheSearchResult() throws Exception {
        server.start();
        SearchProviderEntity provider = new SearchProviderEntity();
        provider.setName("web");
        provider.setTitle("Web");
        provider.setProviderName(SearchProviderEntity.ProviderName.WEB);
        provider.setProviderParams(server.url("/search").toString() + "?q=%s");
        provider.setEnabled(true);
        assertTrue(SearchDatabase.getInstance(app).saveProvider(provider));

        for (int i = 0; i < 100 && PluginsController.getDefaultInstance().getSearchPlugin() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        Activity lockScreen = Robolectric.buildActivity(Activity.class).setup().get();
        SearchPlugin plugin = PluginsController.getDefaultInstance().getSearchPlugin();
        plugin.registerActivity(lockScreen);
        plugin.openStarterFromEntry("menu");
        ShadowActivity.IntentForResult started = shadowOf(lockScreen).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(SearchActivity.class.getName(), started.intent.getComponent().getClassName());

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        idle();
        EditText box = search.findViewById(R.id.search_edit_text);
        box.setText("  weather news");
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();

        assertTrue(search.getVisibleFragment() instanceof ResultsFragment);
        WebView results = (WebView) search.getVisibleFragment().getView();
        ShadowWebView shadow = shadowOf(results);
        String url = server.url("/search").toString() + "?q=weather%20news";
        assertEquals(url, shadow.getLastLoadedUrl());
        assertEquals("weather news", SearchDatabase.getInstance(app).getRecentHistory().get(0).getQuery());

        shadow.getWebViewClient().onPageStarted(results, url, null);
        shadow.getWebViewClient().onPageFinished(results, url);
        Intent result = shadowOf(search).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        assertTrue(result.getBooleanExtra(ResultsFragment.EXTRA_SUCCESSFUL_SEARCH_MADE, false));

        shadow.getWebViewClient().onPageStarted(results, url, null);
        shadow.getWebViewClient().onReceivedError(results, -2, "no host", url);
        shadow.getWebViewClient().onPageFinished(results, url);
        assertFalse(shadowOf(search).getResultIntent().getBooleanExtra(ResultsFragment.EXTRA_SUCCESSFUL_SEARCH_MADE, true));
    }

    @Test
    public void withoutAContactsProviderThereAreNoContactSuggestions() {
        assertTrue(new ContactSuggestionProvider(app).getSuggestions("jo").isEmpty());
    }
}

/*
 * Hosts the search screen: a header with the query box, a result frame, and a search icon that
 * also serves as a drag handle. Launch extras choose the entry animation, which runs on the first
 * resume only. finish() is routed through SearchAnimator, whose onCollapse callback performs the
 * real finish, so every close plays the slide-out first. Between onStart and onStop the activity
 * is registered with WebViewManager, and each start reapplies the hide-status-bar preference.
 */
package com.evririo.lockscreen.plugins.search;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evririo.lockscreen.base.BaseSearchActivity;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.utils.SystemUiImmersiveMode;
import com.google.firebase.perf.metrics.AppStartTrace;

/**
 * Search activity which hosts the Yahoo SRP, search bar and suggestions views.
 */
public class YahooSearchActivity extends BaseSearchActivity implements SearchAnimator.AnimatorCallback {

    /**
     * Entry animation offsets taken from the launch extras; they stay 0 when the intent has no
     * extras.
     */
    private int animationOffsetX;
    private int animationOffsetY;

    /**
     * True selects the centred scale-in entry, false the offset slide-in.
     */
    private boolean fromSearchEntry;
    /**
     * Cleared after the first resume so that returning from the background does not replay the
     * entry.
     */
    private boolean animateOnResume = true;

    private SearchPlugin searchPlugin;

    private View rootLayout;
    private SearchAnimator searchAnimator;
    private YahooHeaderViewHolder headerViewHolder;
    private EditText searchEditText;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.plugins.search.YahooSearchActivity");

        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        searchPlugin = PluginsController.getDefaultInstance().getSearchPlugin();

        if (extras != null) {
            animationOffsetX = extras.getInt("start_animation_offset_x", 0);
            animationOffsetY = extras.getInt("start_animation_offset_y", 0);
            fromSearchEntry  = extras.getBoolean("from_search_entry", false);
        }

        headerViewHolder = (YahooHeaderViewHolder) findViewById(R.id.yahoo_search_box_container);
        searchEditText   = headerViewHolder.getSearchEditText();
        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    // Losing focus restores the result frame's padding and hides the keyboard.
                    resetLayoutPadding();
                }
            }
        });

        rootLayout = findViewById(R.id.search_activity_root_layout);

        ImageView searchIcon = (ImageView) findViewById(R.id.search_icon);
        searchIcon.setOnClickListener(searchClickListener);
        searchIcon.setImageDrawable(searchPlugin.getExpandedSliderIcon());

        // The root layout is what gets animated and dragged, while the search icon receives the
        // touches.
        searchAnimator = new SearchAnimator(getApplicationContext(), rootLayout, searchIcon, this);

        SystemUiImmersiveMode.applyNavigationBarColor(getWindow());
    }

    @Override
    public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.plugins.search.YahooSearchActivity");

        super.onStart();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Read on every start, so a change to the setting applies the next time the screen is
        // shown.
        boolean hideStatusBar = preferences.getBoolean(getString(R.string.setting_hide_status_bar), false);

        Window window = getWindow();
        if (hideStatusBar) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Paired with removeHolder in onStop.
        WebViewManager.getInstance().addHolder(this);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.plugins.search.YahooSearchActivity");

        super.onResume();

        if (animateOnResume) {
            View search = findViewById(R.id.search_bar_container);
            View suggestions = findViewById(R.id.search_suggestion_container);

            searchAnimator.startEntryAnimation(
                    search,
                    suggestions,
                    animationOffsetX,
                    animationOffsetY, fromSearchEntry);
            animateOnResume = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        WebViewManager.getInstance().removeHolder(this);
    }

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimmed before the check, so a blank or whitespace-only query submits and reports
            // nothing.
            String query = searchEditText.getText().toString().trim();
            if (!query.isEmpty()) {
                headerViewHolder.getSearchController().submitQueryString(query);
                resetLayoutPadding();

                GA.getInstance(getApplicationContext()).reportPluginSearch(searchPlugin.getPluginId(),
                        SearchProviderEntity.ProviderName.YAHOO.toString(),
                        "Native",
                        "NA");
            }
        }
    };

    @Override
    public void finish() {
        // Starts the slide-out instead of closing. Repeated calls are ignored by SearchAnimator,
        // and the actual close happens in onCollapse.
        searchAnimator.slideOut();
    }

    @Override
    public void onExpand() {
        // Do nothing
    }

    @Override
    public void onCollapse() {
        // Calls the base finish directly. This class's finish only requests the slide-out again,
        // which SearchAnimator ignores, so the activity would never close. Zero transitions
        // prevent a second exit animation after the slide-out.
        YahooSearchActivity.super.finish();
        overridePendingTransition(0,0);
    }

    /**
     * Pads the result frame down by the header's height so results start below it, then hides the
     * keyboard; does nothing when the frame is not in the layout.
     */
    private void resetLayoutPadding() {
        FrameLayout container = (FrameLayout) findViewById(R.id.srp_frame);
        if (container != null) {
            container.setPadding(0, headerViewHolder.getHeight(), 0, 0);
            hideKeyboard();
        }
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        searchEditText.clearFocus();
    }

    /**
     * Intent Builder for YahooSearchActivity.
     */
    public static class YahooSearchIntentBuilder
            extends com.yahoo.mobile.client.share.search.ui.activity.SearchActivity.IntentBuilder {
        /**
         * Overrides the SDK builder's factory so the intents it builds launch this activity.
         */
        @Override
        protected Intent createIntent(Context context) {
            return new Intent(context, YahooSearchActivity.class);
        }
    }

}

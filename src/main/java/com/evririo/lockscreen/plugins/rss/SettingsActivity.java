/*
 * Settings screen for one RSS plugin, picked by the "drawer_id" extra; it closes at once if no
 * plugin matches. It lists the plugin's feeds through RssFeedAdapter and binds an "enable plugin"
 * row to a shared preference and to setEnabled. Its load-more button either opens a market search
 * or builds a market URL in the background and opens it in the in-app browser or externally. While
 * resumed it listens for plugin changes to refresh the list. A long-press opens feed options and
 * remembers the feed's package, so a later result with request code 8 can check whether that
 * package was removed.
 */
package com.evririo.lockscreen.plugins.rss;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.controller.RssPluginId;
import com.evririo.lockscreen.plugins.rss.feedAbstract.RssFeed;
import com.evririo.lockscreen.plugins.rss.serverRSS.RssFeedCache;
import com.evririo.lockscreen.plugins.rss.serverRSS.RssServerData;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.settings.PluginDialogs;
import com.evririo.lockscreen.settings.PluginInterface;
import com.evririo.lockscreen.settings.views.fontManipulation.StyleFontCreator;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.DimmerHost;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.graphics.ImageViewTarget;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.brilerex.plugin.MainWebViewActivity;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Contains all the available feeds and a checkbox beside each one to toggle the
 * visibility.
 */

public class SettingsActivity extends DimmerHost {
    private static final String TAG = SettingsActivity.class.getSimpleName();
    private Button mLoadMoreButton;
    private ListView mConfigsList;
    private RssFeedAdapter mFeedAdapter;
    /**
     * Shared UI-thread handler, used to post list invalidation from change callbacks that may
     * arrive on other threads.
     */
    private Handler mHandler = ExecutorsController.INSTANCE.UI_THREAD;
    private RSSPlugin mPlugin;
    private GA mAnalytics;
    private Typefaces mTypefaces = null;

    private ArrayList<RssServerData> mServerDataList = new ArrayList<RssServerData>();

    /**
     * Package of the feed last long-pressed; set before the options dialog opens and cleared after
     * every activity result.
     */
    private String pendingPackageName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.plugins.rss.SettingsActivity");
        super.onCreate(savedInstanceState);
        mAnalytics = GA.getInstance(getApplicationContext());
        setContentView(R.layout.rss_properties_activity);
        mTypefaces = StyleFontCreator.createDefault();

        Intent intent = getIntent();
        // A missing extra falls back to the DEFAULT plugin's id; the value is final so the
        // background URL task can capture it.
        final Integer drawerIndex = intent.getIntExtra("drawer_id", RssPluginId.DEFAULT.getId());

        mPlugin = PluginsController.getDefaultInstance().getRssPluginByIndex(drawerIndex);
        // Without a plugin for the drawer there is nothing to set up.
        if (null == mPlugin) {
            // Returning right after finish skips all view setup for an unknown drawer.
            finish();
            return;
        }
        if (null != mPlugin) {
            mAnalytics.reportRssSettingsOpen(mPlugin.getPluginIndex() );

            setTitle(mPlugin.getName());

            mLoadMoreButton = (Button) findViewById(R.id.btn_get_more_configs);
            mConfigsList = (ListView) findViewById(R.id.configs_list);

            mFeedAdapter = new RssFeedAdapter(this, mPlugin);
            mConfigsList.setAdapter(mFeedAdapter);
            mConfigsList.setOnItemLongClickListener(mConfigItemLongClickListener);

            // First fill of the list; onResume fills it again whenever the activity returns to the
            // foreground.
            mFeedAdapter.refreshFeeds();
        }

        // initialize and setup "Enable plugin" section
        final View enablePlugin = findViewById(R.id.enable_plugin);
        if ((null != enablePlugin) && (null != mPlugin)) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
            final String prefKey = mPlugin.getPluginEnabledKeyByPackage();

            TextView name = (TextView) enablePlugin.findViewById(R.id.plugin_name);
            TextView des = (TextView) enablePlugin.findViewById(R.id.plugin_description);

            name.setTypeface(mTypefaces.getInstance(enablePlugin.getContext()));
            des.setTypeface(mTypefaces.getInstance(enablePlugin.getContext()));

            final CheckBox enablePluginCheckBox = (CheckBox) enablePlugin.findViewById(R.id.plugin_enable);
            final ImageView icon = (ImageView) enablePlugin.findViewById(R.id.plugin_icon);

            name.setText(mPlugin.getName());
            des.setText(mPlugin.getDescription());

            // The checkbox starts from the stored preference and reads false when it has never
            // been written.
            enablePluginCheckBox.setChecked(pref.getBoolean(prefKey, false));
            icon.setImageDrawable(mPlugin.getIcon(new ImageViewTarget(icon)));

            // The preference is written first, with an asynchronous apply, and only then is the
            // plugin enabled or disabled. This same listener also fires when refreshEnableCheckBox
            // changes the checkbox state.
            enablePluginCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Update preference, and apply changes
                    final SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean(prefKey, isChecked);
                    editor.apply();

                    // Set plugin enabled
                    mPlugin.setEnabled(isChecked);
                }
            });
        }


        // Defaults to showing the button; passing false hides it, and no click handler is set.
        if (intent.getBooleanExtra("show_load_button", true)) {
            mLoadMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Nothing is opened without data connectivity; the user gets a short toast
                    // instead.
                    if (!ConnectivityStateReceiver.getInstance().isDataAllowed()) {
                        Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.connection_state_no_network),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        final SharedPreferences sharedPreferences = PreferenceManager
                                .getDefaultSharedPreferences(Application.getInstance());

                        // The setting is stored as text and parsed with Boolean.valueOf, so only
                        // "true" in any case gives true. For example, "TRUE" selects the search
                        // path, while "yes" or "1" selects the URL path.
                        final Boolean use_apk = Boolean.valueOf(sharedPreferences.getString("market_use_apk", Application.getInstance().getResources().getString(R.string.config_customization_APK_USE_MARKET)));
                        if (use_apk) {
                            openGooglePlayAtSearchId("com.evririo.lockscreen.plugins.rss");
                            mAnalytics.reportRssLoadMore();
                        } else {

                            // The URL is built on a background thread by executeTask;
                            // onPostExecute then opens it on the UI thread.
                            ExecutorsController.INSTANCE.executeTask(new AsyncTask<Void, Void, String>() {
                                @Override
                                protected String doInBackground(Void... params) {
                                    return buildMarketUrl(params);
                                }

                                @Override
                                protected void onPostExecute(String s) {
                                    openMarketUrl(s);
                                }

                                protected String buildMarketUrl(Void... params) {
                                    final SharedPreferences sharedPreferences = PreferenceManager
                                            .getDefaultSharedPreferences(Application.getInstance());
                                    // The preference "marketPluginsUrl" wins over the built-in
                                    // resource URL.
                                    String marketUrl = sharedPreferences
                                            .getString(
                                                    "marketPluginsUrl",
                                                    Application.getInstance()
                                                            .getResources()
                                                            .getString(R.string.config_customization_MARKET_URI));

                                    // Parameters are appended only when getOptOut returns the
                                    // Boolean.FALSE instance; a null or TRUE result leaves the
                                    // base URL unchanged.
                                    if (IdentityManager.getInstance().getOptOut() == Boolean.FALSE) {
                                        // param append
                                        final Uri.Builder builder = Uri.parse(AppUtils.appendCommonParams(getApplicationContext(), marketUrl)).buildUpon();

                                        for (final NameValuePair nameValuePair : IdentityManager
                                                .getInstance().getTransportParams()) {
                                            builder.appendQueryParameter(nameValuePair.getName(),
                                                    nameValuePair.getValue());
                                        }
                                        marketUrl = builder.build().toString();

                                        // param append
                                        marketUrl = AppUtils.appendPluginNames(marketUrl + "&");
                                        marketUrl += "&";

                                        marketUrl = AppUtils.appendVersionParams(AppUtils.appendRssFeeds(getApplicationContext(), marketUrl) + "&");
                                        // Appends the drawer index, for example "&host_plugin=3"
                                        // for drawer 3.
                                        marketUrl += ("&host_plugin=" + String.valueOf(drawerIndex));

                                        marketUrl = AppUtils.appendFeedsInPlugin(getApplicationContext(), marketUrl, drawerIndex);
                                    }

                                    return marketUrl;
                                }

                                protected void openMarketUrl(String s) {
                                    super.onPostExecute(s);

                                    final Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_VIEW);

                                    intent.setData(Uri.parse(s));

                                    // Parsed like market_use_apk: only the text "true", in any
                                    // case, enables the in-app browser.
                                    final Boolean isMarketInAppEnabled = Boolean.valueOf(PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                            .getString("marketUseInAppBrowser",
                                                    getApplicationContext().getResources().getString(
                                                            R.string.config_customization_MARKET_USE_IN_APP_BROWSER)));

                                    // Only with the in-app browser enabled and an explicit
                                    // isExternal=false in the URL is it sent to
                                    // MainWebViewActivity, tagged with this activity as sender. A
                                    // missing parameter or any other value leaves a plain
                                    // ACTION_VIEW intent for the system to resolve.
                                    if (isMarketInAppEnabled && "false".equalsIgnoreCase(Uri.parse(s).getQueryParameter("isExternal"))) {
                                        intent.putExtra(getApplicationContext().getResources().getString(R.string.in_app_browser_sender_param_name),  SettingsActivity.class.getSimpleName());
                                        intent.setClass(getApplicationContext(), MainWebViewActivity.class);
                                    }

                                    // The load-more click is reported only after the activity has
                                    // been started.
                                    startActivity(intent);
                                    mAnalytics.reportRssLoadMore();
                                }
                            }, new Void[0]);
                        }
                    }

                }
            });
        } else {
            // Hidden when the caller passes show_load_button as false.
            mLoadMoreButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.plugins.rss.SettingsActivity");
        super.onResume();
        // The list is refreshed and the change listener attached on every resume. onPause detaches
        // the listener, so no refreshes run while the screen is paused.
        mFeedAdapter.refreshFeeds();
        mPlugin.setListener(mPluginChangeListener);

    }

    @Override
    public void onPause() {
        super.onPause();
        mPlugin.removeListener(mPluginChangeListener);
    }

    /**
     * refreshFeeds posts its own list swap, and invalidation is posted to the UI thread too, so
     * the callback may come from any thread.
     */
    private RssFeedCache.RssChangeListener mPluginChangeListener = new RssFeedCache.RssChangeListener() {
        @Override
        public void onChange() {
            mFeedAdapter.refreshFeeds();
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    mConfigsList.invalidate();
                }
            });

        }
    };

    /**
     * Called by the adapter after each feed toggle. If the computed state differs from the
     * checkbox, setChecked fires the enable listener, which rewrites the preference and calls
     * setEnabled.
     */
    public void refreshEnableCheckBox() {
        final View enablePlugin = SettingsActivity.this
                .findViewById(R.id.enable_plugin);

        if (null != enablePlugin) {
            final CheckBox enablePluginCheckBox = (CheckBox) enablePlugin
                    .findViewById(R.id.plugin_enable);
            if (null != enablePluginCheckBox) {
                enablePluginCheckBox.setChecked(hasEnabledFeeds());
            }
        }
    }

    /**
     * When add-more is enabled this always returns true; otherwise it is true only if at least one
     * feed is enabled by the user. For example, three feeds all unticked give false, which unticks
     * the plugin checkbox.
     */
    private boolean hasEnabledFeeds() {

        if (!mPlugin.isAddMoreEnabled()) {
            final Collection<RssFeed> rssFeeds = mPlugin.getAllRssFeeds(getApplicationContext());
            for (RssFeed feed : rssFeeds) {
                if (feed.isEnabledByUser()) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }

    }

    private AdapterView.OnItemLongClickListener mConfigItemLongClickListener = new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            final RssFeed rssFeed = mFeedAdapter.getFeed(position);

            final PluginInterface pluginInterface = new PluginInterface(getApplicationContext(), rssFeed);

            // Remembered so onActivityResult can check whether this package was uninstalled from
            // the options dialog.
            pendingPackageName = rssFeed.getPackageName();

            PluginDialogs.showPluginOptions(SettingsActivity.this, pluginInterface, new PluginDialogs.OnChangeListener() {

                @Override
                public void onChange() {
                    mFeedAdapter.refreshFeeds();
                    mConfigsList.invalidate();
                }
            });
            // Returning true consumes the long-press, so no normal item click follows it.
            return true;

        }
    };

    private void openGooglePlayAtSearchId(String id) {
        if (!ConnectivityStateReceiver.getInstance().isDataAllowed()) {
            Toast.makeText(getApplicationContext(), getApplicationContext().getString(R.string.connection_state_no_network),
                    Toast.LENGTH_SHORT).show();
        } else {
            startActivity(AppUtils.getSearchInMarketIntent2(this, id));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 8 with a remembered package triggers the installed-package check.
        if (requestCode == 8 && !TextUtils.isEmpty(pendingPackageName)) {
            final PackageManager pkgMgr = getPackageManager();
            PackageInfo pInfo = null;
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed;
                // the exception is logged and pInfo stays null.
                pInfo = pkgMgr.getPackageInfo(pendingPackageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Cannot get package info
                Logger.w(TAG, e);
            }
            if (pInfo == null) {
                // Package removed
                RssFeedCache cache = new RssFeedCache(this, -1);
                // A cache created with id -1 is only used to run checkPackage on the missing
                // package.
                cache.checkPackage(pendingPackageName);
            }
        }
        // Cleared for every result, whatever the request code, so a stale package is never checked
        // later.
        pendingPackageName = null;
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.plugins.rss.SettingsActivity");
        super.onStart();
    }
}

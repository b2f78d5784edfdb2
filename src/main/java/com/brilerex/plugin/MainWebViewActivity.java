package com.brilerex.plugin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.WebBasedConfigurationHandler;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.location.DeviceInfoCollector;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.NetworkStateReceiver;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.DimmerHost;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.transport.NameValuePair;
import com.google.common.base.Strings;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.brilerex.plugin.js.SMSSender;
import com.brilerex.plugin.util.NetworkUtils;

import java.util.List;

public class MainWebViewActivity extends DimmerHost implements DialogInterface.OnCancelListener, DialogInterface.OnClickListener, NetworkStateReceiver.NetworkStateListener {

    private static final String TAG = "MainWebViewActivity";

    private static final String KEY_IS_EXTERNAL = "isExternal";

    private static boolean mIsVisible = false;

    private final WebViewManager lifecycleRegistry = WebViewManager.getInstance();

    String mUrl = null;

    private WebView webView;
    private NetworkStateReceiver connectivityMonitor;
    private View mNoConnectionView;

    private JSMenuEnabler jsMenuEnabler = null;

    private Dialog loadingDialog;
    private AlertDialog errorDialog;
    private PageWebViewClient webClient;

    private final int loadingDialogId = 1;
    private final int errorDialogId = 2;

    private String sender; // sender, used in GA stats
    private boolean isExternal; // should it be shown by external browser
    private boolean noConnection = false;

    private BroadcastReceiver shutDownReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equalsIgnoreCase(getResources().getString(R.string.action_shut_down_web_activity))) {
                Logger.d(TAG, "shutDown() called -> finish()");
                finish();
            }
        }
    };

    private PowerManager.WakeLock wakeLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.brilerex.plugin.MainWebViewActivity");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        readIntentExtras(getIntent());
        if (Strings.isNullOrEmpty(mUrl)) {
            finish();
        } else {
            setContentView(R.layout.livescreen_main_web_view);
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, getClass().getName());
            initWebView();
            loadParamsAsync();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = null;
        loadingDialog = null;
        errorDialog = null;
        switch (id) {
            case loadingDialogId:
                loadingDialog = new Dialog(this) {
                    @Override
                    public void onBackPressed() {
                        super.onBackPressed();
                        MainWebViewActivity.this.onBackPressed();
                    }

                    public void show() {
                        super.show();
                        Window window = loadingDialog.getWindow();
                        if (window != null) {
                            window.setDimAmount(0.0F);
                            getDimmer().attachWindow(window);
                        }
                    }

                    public void dismiss() {
                        super.dismiss();
                        getDimmer().attachWindow(getWindow());
                    }

                    public boolean onTouchEvent(MotionEvent event) {
                        return true;
                    }
                };
                loadingDialog.setContentView(R.layout.main_web_view_loading_layout);
                loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                wakeLock.acquire();
                wakeLock.setReferenceCounted(false);
                Logger.d(TAG, "Starting loading dialog, disable screen off");
                dialog = loadingDialog;
                break;
            case errorDialogId:
                errorDialog = new AlertDialog(this) {
                    @Override
                    public void onBackPressed() {
                        cancel();
                    }
                };
                errorDialog.setButton(getResources().getString(R.string.ls_web_error_button_label), this);
                errorDialog.setCancelable(false);
                errorDialog.setOnCancelListener(this);
                errorDialog.setIcon(R.drawable.app_icon);
                errorDialog.setTitle(getString(R.string.ls_web_error_title));
                errorDialog.setMessage(args != null ? args.getString("error_message") : "");
                dialog = errorDialog;
                break;
            default:
                break;
        }
        return dialog;
    }

    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        switch (id) {
            case errorDialogId:
                ((AlertDialog) dialog).setMessage(args != null ? args.getString("error_message") : String.format(getString(R.string.ls_web_error_msg), 99));
                break;
            default:
        }
    }

    @Override
    public void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.brilerex.plugin.MainWebViewActivity");
        mIsVisible = true;
        super.onResume();
        connectivityMonitor = new NetworkStateReceiver(this, this);
        connectivityMonitor.register();
        registerReceiver(shutDownReceiver, new IntentFilter(getResources().getString(R.string.action_shut_down_web_activity)));
    }

    private void loadPageWithParams(List<NameValuePair> parameters) {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        DeviceInfoCollector.addSimInfo(telephonyManager, parameters);
        DeviceInfoCollector.addLocation(parameters, this);
        DeviceInfoCollector.addCellInfo(telephonyManager, parameters);
        DeviceInfoCollector.addLocale(parameters);

        Uri.Builder uriBuilder = Uri.parse(mUrl).buildUpon();
        for (NameValuePair nvp : parameters) {
            uriBuilder.appendQueryParameter(nvp.getName(), nvp.getValue());
        }
        mUrl = uriBuilder.build().toString();

        Application application = Application.getInstance();
        String versionName = application.getAppInfo().getVersionName();

        mUrl = (mUrl == null) ? NetworkUtils.getLaunchMessageUrl(versionName) : mUrl;

        Logger.d(TAG, "Loading " + mUrl);
        if (ConnectivityStateReceiver.getInstance().isDataAllowed()) {
            webView.loadUrl(mUrl);
        } else {
            showNoNetworkDialog();
        }
        GA.getInstance(getApplicationContext()).reportInAppBrowserClick(sender, mUrl);
    }

    private void loadParamsAsync() {
        ExecutorsController.INSTANCE.executeTask(new UrlParamsLoader(), new Void[0]);
    }

    private void readIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        mUrl = null;
        if (extras != null) {
            mUrl = extras.getString(getResources().getString(R.string.msg_action_url_param_name));
            sender = extras.getString(getResources().getString(R.string.in_app_browser_sender_param_name));
            isExternal = extras.getBoolean(KEY_IS_EXTERNAL, false);
        }
        if (Strings.isNullOrEmpty(mUrl)) { // fall back to the url in the intent data
            mUrl = intent.getDataString();
        }
        if (sender == null) {
            sender = "";
        }
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "onPause() was called");
        super.onPause();
        connectivityMonitor.unregister();
        connectivityMonitor = null;
        mIsVisible = false;
    }

    /**
     * Returns the intent, targeted at this activity unless it should be opened externally.
     */
    public static Intent buildLaunchIntent(Intent intent, boolean isExternal, Context activity) {
        if (intent != null) {
            Uri data = intent.getData();
            final String isExternalParam = data.getQueryParameter(KEY_IS_EXTERNAL);
            if (isExternalParam != null) {
                isExternal = Boolean.parseBoolean(isExternalParam);
                final String query = data.getEncodedQuery().replace(KEY_IS_EXTERNAL + "=" + isExternalParam, "");
                data = data.buildUpon().clearQuery().encodedQuery(query).build();
                intent.setData(data);
            }
            if (!isExternal) {
                intent.setClass(activity, MainWebViewActivity.class);
            }
        }
        return intent;
    }

    @Override
    public void onNewIntent(Intent intent) {
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.brilerex.plugin.MainWebViewActivity");
        super.onStart();
        lifecycleRegistry.addHolder(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.d(TAG, "onStop() was called");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        if (webClient != null) {
            webClient.cancelPendingChecks();
        }
        lifecycleRegistry.removeHolder(this);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private void initWebView() {
        webView = (WebView) findViewById(R.id.webView);

        jsMenuEnabler = new JSMenuEnabler();

        webClient = new PageWebViewClient();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new ProgressChromeClient(webClient));

        webView.addJavascriptInterface(new SMSSender(), "SMSSender");
        webView.addJavascriptInterface(jsMenuEnabler, "menuEnabler");

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setScrollbarFadingEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setOnTouchListener(new TouchGestureListener());

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        mNoConnectionView = initNoConnectionView();
        mNoConnectionView.setVisibility(View.GONE);
    }

    private View initNoConnectionView() {
        View noConnectionView = findViewById(R.id.webview_no_connection_view);

        TextView noConnectionTitle = (TextView) noConnectionView.findViewById(R.id.no_connection_title);
        Typeface whitneyMedium = Typefaces.WhitneyMedium.getInstance(getApplicationContext());
        noConnectionTitle.setTypeface(whitneyMedium);

        TextView noConnectionMessage = (TextView) noConnectionView.findViewById(R.id.no_connection_message);
        Typeface whitneyBook = Typefaces.WhitneyBook.getInstance(getApplicationContext());
        noConnectionMessage.setTypeface(whitneyBook);

        TextView refreshButton = (TextView) noConnectionView.findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload();
            }
        });

        return noConnectionView;
    }

    public void reload() {
        if (connectivityMonitor != null) {
            if (!connectivityMonitor.isConnected()) {
                connectivityMonitor.showNoNetworkToast();
                return;
            }
        }
        if (!TextUtils.isEmpty(webView.getUrl())) {
            webView.reload();
            noConnection = false;
        }
    }

    @Override
    public void onBackPressed() {
        noConnection = false;
        if (!isViewVisible(mNoConnectionView) && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private class ProgressChromeClient extends WebChromeClient {
        private ProgressListener progressListener;

        public ProgressChromeClient(ProgressListener progressListener) {
            super();
            this.progressListener = progressListener;
        }

        public void onProgressChanged(WebView view, int newProgress) {
            if (view == webView) {
                progressListener.updateProgress(newProgress);
            }
        }
    }

    private interface ProgressListener {
        void updateProgress(int newProgress);
    }

    @Override
    public void onNetworkChanged(boolean connected, int type) {
        if (connected) {
            if (isViewVisible(mNoConnectionView) || webClient.getProgress() < 100) {
                if (!TextUtils.isEmpty(webView.getUrl())) {
                    reload();
                } else if (!TextUtils.isEmpty(mUrl)) {  // for the case with requested url failure
                    noConnection = false;
                    webView.loadUrl(mUrl);
                }
            }
        } else {
            if (webClient.isLoading()) {
                setWebContentVisible(false);
            } else {
                connectivityMonitor.showNoNetworkToast();
            }
            webClient.setLoading(false);
        }
    }

    public void showNoNetworkDialog() {
        if (mIsVisible) {
            Resources resources = getResources();
            String title = resources.getString(R.string.ls_no_network_connection_title);
            String message = resources.getString(R.string.ls_no_network_connection_message);
            String dismissLabel = resources.getString(R.string.ls_no_network_connection_dismiss_button_label);
            String settingsLabel = resources.getString(R.string.ls_no_network_connection_settings_button_label);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setNegativeButton(dismissLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    MainWebViewActivity.this.onBackPressed();
                }
            });
            builder.setPositiveButton(settingsLabel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    startActivity(new Intent("android.settings.WIRELESS_SETTINGS"));
                }
            });
            builder.create().show();
        }
    }

    private class PageWebViewClient extends WebViewClient implements ProgressListener {

        private int errorCode = 0;
        private boolean loading;
        private Handler mHandler = new Handler();
        private Runnable resetLoadingTask = new Runnable() {
            @Override
            public void run() {
                loading = false;
            }
        };
        private Runnable progressCheck = new ProgressPoller();
        private int progress = 0;

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#shouldOverrideUrlLoading(android.webkit.WebView, java.lang.String)
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.logFormat(TAG, "shouldOverrideUrlLoading: url=%s", url);
            if (view.getUrl() != null && url != null) {
                GA.getInstance(getApplicationContext()).reportInAppBrowserRedirect(sender, url);
            }
            if (url.startsWith("market") || url.startsWith("external")) {
                openExternalUrl(url);
                return true;
            } else if (url.startsWith("coupon")) {
                String newUrl = url.replaceFirst("coupon(.*)", "http$1");
                view.loadUrl(newUrl);
            } else if (url.startsWith("evririo-start://")) {
                Intent i = new Intent(getApplicationContext(), WebBasedConfigurationHandler.class);
                i.setData(Uri.parse(url.replace("evririo-start://", "")));
                getApplicationContext().startService(i);
            } else {
                return false;
            }
            return true;
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String,
         * android.graphics.Bitmap)
         */
        @Override
        public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
            if (openExternalUrl(url)) return;
            if ((loadingDialog == null || !loadingDialog.isShowing()) && !AppUtils.isMagazineUrl(url)) {
                showDialog(loadingDialogId);
            }
            loading = true;
            mHandler.removeCallbacks(resetLoadingTask);
            mHandler.postDelayed(resetLoadingTask, 20 * 1000);
            mHandler.removeCallbacks(progressCheck);
            mHandler.postDelayed(progressCheck, 300);
        }

        /*
         * (non-Javadoc)
         * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String,
         * java.lang.String)
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            setWebContentVisible(false);
            this.errorCode = errorCode;
            loading = false;
        }

        /**
         * @param url The URL corresponding to the page navigated to.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            if (!noConnection) {
                setWebContentVisible(true);
            }
            loading = false;
            cancelPendingChecks();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                dismissDialog(loadingDialogId);
                Logger.d(TAG, "Dismiss loading dialog release screen wake lock");
            }

            if (errorCode != 0 || progress < 25) {
                Logger.w(TAG, "errorCode: " + errorCode + "  newProgress: " + progress);
            }

            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
        }

        public PageWebViewClient() {
        }

        public int getProgress() {
            return progress;
        }

        private void cancelPendingChecks() {
            if (mHandler != null) {
                mHandler.removeCallbacks(resetLoadingTask);
                mHandler.removeCallbacks(progressCheck);
            }
        }

        private class ProgressPoller implements Runnable {
            @Override
            public void run() {
                if (loading && progress < 25) {
                    mHandler.postDelayed(this, 300L);
                } else {
                    cancelPendingChecks();
                }
            }
        }

        @Override
        public void updateProgress(int newProgress) {
            progress = newProgress;
            Logger.logFormat(TAG, "-> Loaded: %d", newProgress);
        }

        public boolean isLoading() {
            return loading;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }
    }

    private class JSMenuEnabler implements KeepClass {
        private String url = null;
        private boolean isEnabled = false;

        JSMenuEnabler() {
            url = null;
        }

        @JavascriptInterface
        public void setEnabled(String url) {
            isEnabled = true;
            this.url = url;
        }

        @JavascriptInterface
        public void setDisabled() {
            isEnabled = false;
            this.url = null;
        }

        @JavascriptInterface
        public String getUrl() {
            return url;
        }
    }

    @Override
    protected void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        super.onDestroy();
        ViewGroup contentView = (ViewGroup) findViewById(R.id.main_web_view_layout);
        if (contentView != null) {
            contentView.removeAllViews();
        }

        if (webView != null) {
            webView.destroy();
        }

        webClient = null;
        jsMenuEnabler = null;

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        try {
            unregisterReceiver(shutDownReceiver);
        } catch (IllegalArgumentException e) {
            // the receiver is registered in onResume, which may never have run
            Logger.w(TAG, "shut down receiver was not registered");
        }
    }

    private final class UrlParamsLoader extends AsyncTask<Void, Void, List<NameValuePair>> {
        @Override
        protected List<NameValuePair> doInBackground(Void... voids) {
            if (isExternal) {
                return null; // it will be opened by external browser
            } else {
                return IdentityManager.getInstance().getTransportParams();
            }
        }

        @Override
        protected void onPostExecute(List<NameValuePair> list) {
            if (mUrl != null && !isFinishing()) {
                openExternalUrl(mUrl);
                if (isExternal) {
                    webView.loadUrl(mUrl);
                } else {
                    loadPageWithParams(list);
                }
            }
        }
    }

    private void setWebContentVisible(boolean value) {
        if (value) {
            webView.setVisibility(View.VISIBLE);
            mNoConnectionView.setVisibility(View.GONE);
        } else {
            noConnection = true;
            webView.stopLoading();
            webView.setVisibility(View.GONE);
            mNoConnectionView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isViewVisible(View view) {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            return true;
        }
        return false;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Logger.w(TAG, "onCancel was called with dialog: " + dialog);
        onBackPressed();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    /**
     * Process the link click on in-app browser
     *
     * @param url our url
     * @return true if link will be processed by external app(conclusion)
     */
    boolean openExternalUrl(String url) {
        if (url.startsWith("market") || url.startsWith("external") || url.contains("play.google.com")) {
            if (url.startsWith("external")) {
                url = url.replaceFirst("external(.*)", "http$1");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return true;

        }
        return false;
    }

    private class TouchGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        private GestureDetector mDetector;
        private View touchedView;

        TouchGestureListener() {
            mDetector = new GestureDetector(MainWebViewActivity.this, this);
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchedView = v;
            mDetector.onTouchEvent(event);
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true; // we have to return true to handle other types of tap listeners
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean isTapProcessed = false;
            if (touchedView != null) {
                WebView.HitTestResult hr = null;
                try {
                    hr = ((WebView) touchedView).getHitTestResult();
                } catch (Exception e1) {
                    Logger.e(TAG, "onSingleTapConfirmed", e1);
                }
                int type = 0;
                String url = "";
                if (hr != null) {
                    type = hr.getType();
                    if (hr.getExtra() != null && (type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE)) {
                        url = hr.getExtra();
                    }
                }
                isTapProcessed = true;
                GA.getInstance(getApplicationContext()).reportInAppBrowserType(sender, url, type);
            }
            return isTapProcessed;
        }
    }
}

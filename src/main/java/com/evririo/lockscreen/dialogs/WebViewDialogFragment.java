/*
 * Hosts a WebView inside a frameless, retained dialog fragment. A request for a new page window
 * arrives as a transport message. onCreateView builds the WebView, places it in its container and
 * hands it to that message, so the page opens inside the dialog. A shared event listener sends
 * non-web URLs to installed apps and swaps the WebView for a full-screen custom view on a
 * LockerActivity host. The back key walks page history, the window is resized on start and on
 * configuration changes, and the WebView is paused, resumed and destroyed with the fragment.
 */
package com.evririo.lockscreen.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.webview.WebViewEventAdapter;
import com.evririo.lockscreen.utils.Logger;
import com.brilerex.plugin.util.DeviceInfo;

/**
 * Dialog that encapsulates a WebView and hands it over
 * to the WebView transport message when created.
 */
public class WebViewDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = WebViewDialogFragment.class.getCanonicalName();
    /**
     * Message whose WebViewTransport receives the new WebView; cleared once sent.
     */
    private Message transportMessage;
    private com.evririo.lockscreen.plugins.webview.WebView mWebView;
    private FrameLayout videoViewContainer;
    private FrameLayout webViewContainer;
    /**
     * Full-screen view supplied by the page; it is set together with its callback and cleared
     * together with it when hidden.
     */
    private View mCustomView;
    private WebChromeClient.CustomViewCallback customViewCallback;


    /**
     * @return instance of {@link WebViewDialogFragment} class
     */
    public static WebViewDialogFragment newInstance(final Message transportMessage) {
        WebViewDialogFragment dialogFragment = new WebViewDialogFragment();

        // Style is set before the dialog is created, so the dialog has no frame.
        dialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, 0);
        dialogFragment.transportMessage = transportMessage;
        return dialogFragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the fields set by newInstance, across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_dialog, container);
        webViewContainer = (FrameLayout)view.findViewById(R.id.web_view_container);
        // Takes the full size the parent offers in both dimensions, whatever the measure mode, so
        // the page fills its container.
        mWebView = new com.evririo.lockscreen.plugins.webview.WebView(getContext()) {
            @Override
            protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                                                    MeasureSpec.getSize(heightMeasureSpec));
            }
        };
        webViewContainer.addView(mWebView);
        videoViewContainer = (FrameLayout) view.findViewById(R.id.dialog_video_view);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setEventsListener(mDialogListener);
        // The message is sent only once; clearing it stops a later onCreateView on the retained
        // instance from handing over another WebView.
        if (transportMessage != null) {
            ((WebView.WebViewTransport) transportMessage.obj).setWebView(mWebView);
            transportMessage.sendToTarget();
            transportMessage = null;
        }
        view.findViewById(R.id.close_dialog).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        updateDialogSize();
    }

    /**
     * Portrait uses 95% of both dimensions; otherwise the dialog takes the full width and 94% of
     * the height. Example: a 1080x1920 portrait screen gives 1026x1824, and a 1920x1080 landscape
     * screen gives 1920x1015. Nothing happens before the dialog exists.
     */
    protected void updateDialogSize(){
        float widthRatio = 0.95F;
        float heightRatio = 0.95F;
        if (getDialog() != null) {
            final Point screenSize = getScreenSize();
            if (!isPortrait()) {
                widthRatio = 1F;
                heightRatio = 0.94F;
            }

            int width = (int)(screenSize.x * widthRatio);
            int height = (int)(screenSize.y * heightRatio);
            Window window =  getDialog().getWindow();
            window.setGravity(Gravity.CENTER);
            window.setLayout(width, height);
        }
    }

    protected Point getScreenSize() {
        WindowManager wm = getActivity().getWindowManager();
        final Point point = new Point();
        wm.getDefaultDisplay().getSize(point);
        return point;
    }

    /**
     * Forwards the fragment's resume and pause to the WebView so page activity follows the
     * dialog's lifecycle.
     */
    @Override
    public void onResume() {
        super.onResume();
        mWebView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    private WebViewEventAdapter mDialogListener = new WebViewEventAdapter() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String s) {
            boolean resolveActivity = false;
            if(!URLUtil.isNetworkUrl(s.toLowerCase()) && !URLUtil.isFileUrl(s.toLowerCase())
                    && !URLUtil.isAboutUrl(s.toLowerCase())) {
                resolveActivity = resolveActivityForUrl(s);
            } else {
                Logger.d(TAG, "shouldOverrideUrlLoading: false for url:"+s);
            }
            return resolveActivity;
        }

        @Override
        public void onShowCustomView(final View view, final WebChromeClient.CustomViewCallback callback) {
            // The full-screen swap runs only on a LockerActivity host, which is also switched to
            // landscape unless it is finishing; other hosts get the adapter's default handling.
            FragmentActivity activity = getActivity();
            if (activity instanceof LockerActivity) {
                LockerActivity lockerActivity = (LockerActivity)activity;
                if (lockerActivity != null && !lockerActivity.isFinishing()) {
                    lockerActivity.enterLandscapeForVideo();
                }
                mCustomView = view;
                customViewCallback = callback;
                mWebView.setVisibility(View.GONE);
                videoViewContainer.addView(view);
                videoViewContainer.setVisibility(View.VISIBLE);
            } else {
                super.onShowCustomView(view, callback);
            }
        }

        @Override
        public void onHideCustomView() {
            // Reverses onShowCustomView: it restores portrait, removes the video view, shows the
            // WebView again and tells the page its custom view is gone.
            FragmentActivity activity = getActivity();
            if (activity instanceof LockerActivity) {
                LockerActivity lockerActivity = (LockerActivity)activity;
                if (lockerActivity != null && !lockerActivity.isFinishing()) {
                    lockerActivity.restorePortraitOrientation();
                }
                videoViewContainer.removeAllViews();
                videoViewContainer.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                if (mCustomView != null) {
                    customViewCallback.onCustomViewHidden();
                    mCustomView = null;
                    customViewCallback = null;
                }
            } else {
                super.onHideCustomView();
            }
        }

        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
            // Catches non-web URLs that start loading without passing through
            // shouldOverrideUrlLoading; the result is ignored here.
            if(!URLUtil.isNetworkUrl(url.toLowerCase()) && !URLUtil.isFileUrl(url.toLowerCase())
                    && !URLUtil.isAboutUrl(url.toLowerCase())) {
                resolveActivityForUrl(url);
            }
        }

        // Starts an ACTION_VIEW intent for the URL only if the package manager finds a handler.
        // Before starting it, a LockerActivity host hides its plugin panel, and the dialog is then
        // dismissed. Example: a scheme some installed app handles opens that app and closes the
        // dialog, while an unhandled scheme returns false and leaves the dialog open.
        private boolean resolveActivityForUrl(String s) {
            boolean resolveActivity;
            final Uri old1 = Uri.parse(s);
            Intent callApp = new Intent(Intent.ACTION_VIEW, old1);
            if(callApp.resolveActivity(Application.getInstance().getPackageManager()) != null) {
                Logger.d(TAG, "resolveActivityForUrl: found activity to handle:"+s);
                FragmentActivity activity = getActivity();
                LockerActivity lockerActivity = null;
                if (activity instanceof LockerActivity) {
                    lockerActivity = (LockerActivity) activity;
                }
                if (lockerActivity != null) {
                    lockerActivity.showPanelPlugin(false);
                }
                callApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Application.getInstance().startActivity(callApp);
                dismiss();
                resolveActivity = true;
            } else {
                Logger.d(TAG, "resolveActivityForUrl: no activity to handle:"+s);
                resolveActivity = false;
            }
            return resolveActivity;
        }

        @Override
        public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    };


    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setOnKeyListener(new Dialog.OnKeyListener(){
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_BACK:
                        // Back goes one page back only on key release, when there is history and
                        // the screen is portrait. Otherwise false lets the dialog handle the key
                        // as usual.
                        if (event.getAction() == KeyEvent.ACTION_UP && mWebView.canGoBack() && isPortrait()) {
                            mWebView.goBack();
                            return true;
                        }
                }
                return false;
            }
        });
        return dialog;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()){
            case R.id.close_dialog:
                dismiss();
                break;

            default:
                break;
        }
    }

    /**
     * Exposes the same listener that is set on the WebView.
     */
    public WebViewEventAdapter getDialogListener() {
        return mDialogListener;
    }

    private boolean isPortrait() {
        return com.evririo.lockscreen.mznotifications.ScreenOrientationHelper.getScreenOrientation(getActivity()) == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateDialogSize();
    }

    @Override
    public void onDestroy() {
        // clean static ref of dialog
        com.evririo.lockscreen.plugins.webview.WebView.setDialog(null);
        // The WebView is null if no view was ever created.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = null;
        videoViewContainer = null;
        super.onDestroy();
    }
}

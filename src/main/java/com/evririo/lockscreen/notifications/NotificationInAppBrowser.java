/*
 * Shows a notification's content full screen, in a reader picked by the notification source passed
 * in the intent extras. onCreate sets up immersive mode on a video container, reads the extras,
 * then builds the reader and makes its layout the content view. As the video controller, it swaps
 * the content between the reader layout and the video container and forces landscape while a video
 * is full screen. As the reader's parent, it finishes when the reader asks to hide. The reader is
 * released on hide and on destroy; finalizeReader nulls the field, so the second release does
 * nothing.
 */
package com.evririo.lockscreen.notifications;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.mznotifications.ScreenOrientationHelper;
import com.evririo.lockscreen.plugins.rss.MyChannelReader;
import com.evririo.lockscreen.plugins.webview.VideoFullscreenController;
import com.evririo.lockscreen.ui.utils.ImmersiveMode;
import com.evririo.lockscreen.ui.utils.SystemUiImmersiveMode;
import com.google.common.base.Preconditions;

import java.util.ArrayList;

public class NotificationInAppBrowser extends BaseActivity2
        implements BaseReaderController.ReaderParent, VideoFullscreenController {

    private String mInitialUrl;
    private String startUrl;
    private NotificationDAO.Source mSource;
    private String notificationName;
    private String pluginId;
    private ViewGroup readerView;
    private BaseReaderController reader;

    /**
     * Set by enterVideoLandscapeMode so that exitVideoLandscapeMode acts only after a matching
     * enter.
     */
    private boolean inVideoLandscape;
    /**
     * Holds the full-screen video view; created first in onCreate because the immersive-mode
     * helper is bound to it.
     */
    private FrameLayout videoContainer;
    private ImmersiveMode windowHelper;

    /**
     * Used for {@link Bundle} key
     */
    private static final String DATA_SOURCE_URL_BUNDLE_KEY = "data_source_url_bundle_key";
    private static final String START_URL_BUNDLE_KEY = "start_url_bundle_key";
    private static final java.lang.String NOTIFICATION_SOURCE_BUNDLE_KEY = "notification_source_bundle_key";
    private static final String NOTIFICATION_NAME_BUNDLE_KEY = "notification_name_bundle_key";
    private static final String PLUGIN_ID_BUNDLE_KEY = "plugin_id_bundle_key";

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.notifications.NotificationInAppBrowser");
        super.onCreate(savedInstanceState);

        videoContainer = new FrameLayout(this);
        windowHelper  = SystemUiImmersiveMode.createImmersiveMode(videoContainer, getWindow());
        // include statusbar into immersive mode
        windowHelper.setIncludeStatusBarToImmersiveMode(true);
        windowHelper.enableImmersiveMode();

        boolean isStatusBarHidden = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .getBoolean(getApplicationContext().getString(R.string.setting_hide_status_bar), false);
        // FLAG_FULLSCREEN is added only when the preference is true; a missing preference reads as
        // false.
        if (isStatusBarHidden) {
            // keep the status bar hidden as the user setting asks
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        Bundle bundle = getIntent().getExtras();
        // Without extras, mSource stays null and the switch in initReader throws, so the activity
        // must be started with them.
        if (bundle != null) {
            // checkNotNull throws if any of the four required extras is missing, so the intent
            // must carry both URLs, the source and the name.
            mInitialUrl = Preconditions.checkNotNull(bundle.getString(DATA_SOURCE_URL_BUNDLE_KEY));
            startUrl = Preconditions.checkNotNull(bundle.getString(START_URL_BUNDLE_KEY));
            mSource = Preconditions.checkNotNull((NotificationDAO.Source) bundle.getSerializable(NOTIFICATION_SOURCE_BUNDLE_KEY));
            notificationName = Preconditions.checkNotNull(bundle.getString(NOTIFICATION_NAME_BUNDLE_KEY));
            // Null when the notification has no target starter (opened without a plugin).
            pluginId = bundle.getString(PLUGIN_ID_BUNDLE_KEY);
        }

        initReader();
        SystemUiImmersiveMode.clearNavigationBarColor(getWindow());
    }


    /**
     * MYCHANNEL gets a MyChannelReader fed with the serialized article list from the
     * "mychannel_articles" extra; every other source, listed or not, gets a GenericReader. This
     * must run after the extras are read.
     */
    private void initReader() {
        switch (mSource) {
            case MAGAZINE:
            case PLAYBUZZ:
                reader = new GenericReader(this, this, pluginId, mSource);
                break;
            case MYCHANNEL:
                final ArrayList articles = (ArrayList) getIntent().getExtras()
                        .getSerializable("mychannel_articles");
                reader = new MyChannelReader(this, this, pluginId, articles, true, 0);
                break;
            case OUTBRAIN:
            case VSERV:
            case STATIC_OVERLAY_IMAGE:
            case NEXT_ARTICLE:
            default:
                reader = new GenericReader(this, this, pluginId, mSource);
        }
        // The start URL must be set before getReaderLayout, because layout builders such as
        // SinglePageReader read it when they create their view.
        reader.setReaderStartUrl(startUrl);
        readerView = reader.getReaderLayout();
        readerView.setBackgroundColor(Color.WHITE);
        setContentView(readerView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finalizeReader();
    }

    @Override
    public void hideReader(boolean contentBecomesVisible) {
        finish();
        finalizeReader();
    }

    @Override
    public void onBackPressed() {
        // Falls through to default back handling when there is no reader or the reader declines
        // the press. SinglePageReader returns false after asking to hide, so both finish paths can
        // run.
        if(reader == null || (reader != null && !reader.handleBackButton())){
           super.onBackPressed();
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getWindow().getDecorView().requestLayout();
    }

    private void finalizeReader(){
        if (reader != null) {
            reader.finalizeReader();
        }
        reader = null;
    }

    @Override
    public void enterVideoLandscapeMode(@NonNull final View videoView) {
        inVideoLandscape = true;
        final int screenOrientation = ScreenOrientationHelper.getScreenOrientation(this);
        if (screenOrientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && screenOrientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
        swapContentView(videoView);
    }

    @Override
    public void exitVideoLandscapeMode() {
        if (inVideoLandscape) {
            inVideoLandscape = false;
            // SCREEN_ORIENTATION_USER gives orientation back to the user's rotation setting.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            swapContentView(null);
        }
    }

    /**
     * In both branches readerView is detached from its current parent first, because Android
     * throws IllegalStateException when a view that already has a parent is added elsewhere. The
     * container is emptied so that it holds only the new video.
     */
    private void swapContentView(@Nullable final View videoView) {
        if (videoView != null) {
            videoContainer.removeAllViews();
            videoContainer.addView(videoView);

            final ViewParent gparent = readerView.getParent();
            if (gparent != null) {
                ((ViewGroup) gparent).removeView(readerView);
            }

            setContentView(videoContainer);
        } else {
            final ViewParent gparent = readerView.getParent();
            if (gparent != null) {
                ((ViewGroup) gparent).removeView(readerView);
            }

            setContentView(readerView);
        }
    }

    protected void onResume() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.notifications.NotificationInAppBrowser");
        super.onResume();
    }

    protected void onStart() {
        com.google.firebase.perf.metrics.AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.notifications.NotificationInAppBrowser");
        super.onStart();
    }

    public void onReaderPageSelected(final int position){

    }
}

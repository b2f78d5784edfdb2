/*
 * Abstract plugin that shows a reader controller inside its slider child. Subclasses supply
 * attachReader and detachReader to place and remove the reader's layout. loadNotification first
 * hides any other reader, then showReader attaches the new one and, if it is a WebViewHolder,
 * registers it with the WebViewManager, and finally the current activity opens this plugin.
 * hideReader undoes these steps in reverse order. One ViewChild is created in the constructor and
 * shared by getChild, the display status callbacks and the slider controller. registerActivity
 * requires an activity that implements SliderViewController.
 */
package com.evririo.lockscreen.plugins;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.ads.AdManager;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.notifications.BaseReaderController;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.evririo.lockscreen.notifications.SinglePageReader;
import com.evririo.lockscreen.notifications.WebViewHolder;
import com.evririo.lockscreen.notifications.magazine.MagazineResponseEntity;
import com.evririo.lockscreen.plugins.rss.AdTypes;
import com.evririo.lockscreen.plugins.utils.ReplaceUrlHelper;
import com.evririo.lockscreen.plugins.utils.UrlPatterns;
import com.evririo.lockscreen.plugins.webview.FileChooserResultHandler;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.child.ViewChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChildListener;
import com.evririo.lockscreen.ui.sliderPlugin.SliderViewController;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPluginView;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.start.server.recommender.model.AdConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * Plugin that contains reader opened by clicking on pictures inside webcontent.
 */
public abstract class ReaderPlugin extends AbstractPlugin implements AdManager.AdConfigurationListener, BaseReaderController.ReaderParent, SliderChildListener {

    /**
     * Request code checked in onActivityResult to route file chooser results to
     * mFileChooserCallback.
     */
    public static final int FILECHOOSER_RESULTCODE = 247;

    public static final String STARTER_NAME_EXTRAS_KEY = "com.evririo.lockscreen.plugins.STARTER_NAME_KEY";

    protected ViewChild mAnimatedChildWithView;

    protected BaseReaderController mReader;

    protected FileChooserResultHandler mFileChooserCallback;

    protected SliderPluginView mDescriptionBlock;
    protected AdConfiguration mAdConfiguration;
    protected SliderViewController mSliderViewController;
    /**
     * Set when loadNotification opens the plugin. isOpenedByNoticeGetNClear reads it once and
     * clears it.
     */
    private boolean mIsOpenedByNotice = false;
    private final WebViewManager mWebViewConsumersManager;

    public ReaderPlugin(Context context, DrawablePair drawablePair) {
        super(context, drawablePair);
        // This single child is returned by every getChild call, whatever the max and view type.
        mAnimatedChildWithView = new ViewChild(context, 0);

        mWebViewConsumersManager = WebViewManager.getInstance();
    }

    @Override
    public final void registerActivity(Activity activity) {
        Assert.assertTrueLegacy(activity instanceof SliderViewController, "activity must implement SliderViewController");

        // The cast throws ClassCastException if the activity does not implement
        // SliderViewController.
        setSliderViewController((SliderViewController) activity);
        super.registerActivity(activity);
    }

    @CallSuper
    protected void setSliderViewController(SliderViewController sliderViewController) {
        mSliderViewController = sliderViewController;
        // Keeps the shared child on the same controller. Passing null, as onDestroy does, clears
        // both.
        mAnimatedChildWithView.setSliderViewController(sliderViewController);
    }

    @Override
    public void onScreenDisplayStatusChange(int screenIndex, boolean isDisplayed) {
        // The child is told before the base class.
        mAnimatedChildWithView.onScreenDisplayStatusChange(screenIndex, isDisplayed);
        super.onScreenDisplayStatusChange(screenIndex, isDisplayed);
    }

    @Override
    public AbstractAnimatedChild getChild(int max, LockerActivity.PluginViewType viewType) {
        return mAnimatedChildWithView;
    }

    @Override
    public SliderChild getSliderChild(Context context, int height, int width) {
        return super.getSliderChild(context, height, width);
    }

    @SuppressLint("MissingSuperCall")
    @CallSuper
    @Override
    public void onCollapse(SliderChild slider) {
        // super is not called. The reader is torn down first, then screen 0 is marked hidden on
        // the child only if the slider is still expanded, and finally the current activity, if
        // any, is soft-paused.
        hideReader(false);
    if( !slider.isCollapsed() ){
        mAnimatedChildWithView.onScreenDisplayStatusChange(0, false);
    }
        mAnimatedChildWithView.onReady();

        LockerActivity activity = LockerActivity.getCurrentActivity();
        if (null != activity) {
            activity.softPause(false);
        }
    }

    @Override
    public void onStartDrag(SliderChild slider) {
        super.onStartDrag(slider);
        if( !slider.isCollapsed() ){
            // Calls this class's override, so both the shared child and the base class learn that
            // screen 0 is hidden. onCollapse tells only the child.
            onScreenDisplayStatusChange(0, false);
        }
    }

    public boolean handleBackButton() {
        // Returns false by default. Subclasses override it to handle the back button.
        return false;
    }

    /**
     * Sets the block that shows the plugin description.
     */
    public void setDescriptionBlock(SliderPluginView descriptionBlock) {
        this.mDescriptionBlock = descriptionBlock;
    }

    @Override
    public void onReaderPageSelected(int i) {
    }

    @Override
    public void hideReader(boolean showPluginIcon) {
        if (mReader != null) {
            // The view is detached before finalizeReader and mReader is cleared last, so a
            // repeated call does nothing.
            detachReader();
            mReader.finalizeReader();
            if (mReader instanceof WebViewHolder) {
                mWebViewConsumersManager.removeHolder(mReader);
            }
            mReader = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == FILECHOOSER_RESULTCODE) {
            if (mFileChooserCallback != null) {
                mFileChooserCallback.onFileChooserResult(resultCode, data);
                // One-shot: cleared after delivery, so a later result with the same code is
                // dropped unless a new callback is set.
                mFileChooserCallback = null;
            }
        }
    }

    @CallSuper
    @Override
    public void onAdConfigurationsChanged() {
        initAdConfiguration();
    }


    protected boolean showReader(BaseReaderController reader) {
        // The reader is stored even when it has no layout. A later hideReader still detaches and
        // finalizes it.
        this.mReader = reader;

        ViewGroup readerLayout = mReader.getReaderLayout();
        if (readerLayout != null) {
            attachReader(readerLayout);

            if (mReader instanceof WebViewHolder) {
                // Registered only after a successful attach. hideReader removes it again.
                mWebViewConsumersManager.addHolder(mReader);
            }
        }
        return null !=readerLayout;
    }

    protected abstract void attachReader(@NonNull View view);

    protected abstract void detachReader();

    /**Used to open reader with specified first url */
    public void loadNotification(BaseReaderController reader) {
        LockerActivity activity = LockerActivity.getCurrentActivity();
        // Passing the reader that is already shown skips the teardown, and the same reader is
        // attached again.
        if (mReader != reader) {
            hideReader(false);
        }
        boolean readerAttached = showReader(reader);
        // The plugin opens only when the layout attached and an activity is current. The flag
        // tells the opened plugin that a notification triggered it.
        if (readerAttached && activity != null) {
            mIsOpenedByNotice = true;
            activity.openPlugin(this.getPluginId());
        }
    }

    public List<AdTypes> getSupportedAdTypes() {
        // An empty list by default, which initAdConfiguration passes when it queries the ad
        // configuration.
        return Collections.emptyList();
    }

    /**
     * Get the handler of the webView file chooser result
     */
    public FileChooserResultHandler getFileChooserCallback() {
        return mFileChooserCallback;
    }

    public void setFileChooserCallback(FileChooserResultHandler mFileChooserCallback) {
        this.mFileChooserCallback = mFileChooserCallback;
    }

    protected void initAdConfiguration() {
            mAdConfiguration = AdManager.getInstance().queryConfiguration(getPluginId(),
                    getSupportedAdTypes());
    }

    @Override
    public void onDestroy(Activity activity) {
        // Only the registered activity's destruction hides the child and drops the controller. Any
        // other activity just reaches the base class.
        if (getActivity() == activity) {
            mAnimatedChildWithView.hide();
            setSliderViewController(null);
        }
        super.onDestroy(activity);
    }

    public final boolean isOpenedByNoticeGetNClear() {
        // Returns the flag and resets it, so a second call returns false until the flag is set
        // again.
        boolean  ret = mIsOpenedByNotice;
        mIsOpenedByNotice = false;
        return ret;
    }

    public final void setIsOpenedByNotice(boolean isOpenedByNotice) {
        mIsOpenedByNotice = isOpenedByNotice;
    }

    /**
     * Starter plugin may support different readers. This method allows to have different reader controller for the same plugin
     * */
    @NonNull
    public BaseReaderController getReaderController(@NonNull MagazineResponseEntity readerFirstItem,
                                                    @NonNull Activity activity) {

        // This plugin is passed both as controller parent and as listener. The start URL is the
        // item's action URI with version and type patterns replaced.
        BaseReaderController readerController = new SinglePageReader(activity,this, getPluginId(), NotificationDAO.Source.MAGAZINE, this);
        readerController.setReaderStartUrl(ReplaceUrlHelper.getInstance().replacePatterns(readerFirstItem.getActionUri(),
                UrlPatterns.VERSION_CODE, UrlPatterns.VERSION_NAME, UrlPatterns.TYPE));
        return readerController;
    }

}

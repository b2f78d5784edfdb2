/*
 * Base class for lock-screen slider plugins: it keeps the enabled and visibility flags, the slider
 * and settings icons, the drawing order stored in default SharedPreferences, and weak references
 * to the current activity, slider child and interstitial ad. getSliderChild builds the SliderChild
 * and remembers it, so that the finish listener (after registerUpdateStateListener), the content
 * block size and the ad state callbacks can reach the live view. Slide and refresh callbacks turn
 * screen indexes into a 0..count-1 range using the Slider screen count, and call the subclass's
 * update for the screens that need it. Ad loading is tracked from onInterstitialStateChange and
 * cancelled when the slider collapses, is dragged while expanded, or the activity stops, with each
 * successful cancel reported to GA.
 */
package com.evririo.lockscreen.plugins;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.BannerPluginProvider;
import com.evririo.lockscreen.plugins.controller.banners.SliderPluginFactory;
import com.evririo.lockscreen.plugins.interstitials.AdWrapper;
import com.evririo.lockscreen.plugins.interstitials.InterstitialsManager;
import com.evririo.lockscreen.plugins.rss.RssHeaderView;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.settings.views.fontManipulation.FontName;
import com.evririo.lockscreen.settings.views.fontManipulation.FontStyle;
import com.evririo.lockscreen.settings.views.fontManipulation.StyleFontCreator;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.theme.Theme2;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.sliderPlugin.AbstractBannerChild;
import com.evririo.lockscreen.ui.sliderPlugin.LoadingView;
import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderViewController;
import com.evririo.lockscreen.ui.sliderPlugin.drawable.SingleStateDrawable;
import com.evririo.lockscreen.ui.sliderPlugin.drawable.SwitchableDrawable;
import com.evririo.lockscreen.ui.sliderPlugin.drawable.TwoStateDrawable;
import com.evririo.lockscreen.ui.sliderPlugin.scroller.ListChild;
import com.evririo.lockscreen.ui.sliderPlugin.scroller.RefreshScroll;
import com.evririo.lockscreen.ui.touchHandling.ClickListener;
import com.evririo.lockscreen.ui.utils.ImageSize;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.Typefaces;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.graphics.BitmapTarget;
import com.evririo.lockscreen.utils.graphics.DrawableSupplier;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;
import com.evririo.start.server.recommender.model.EnrichedDrawerData;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.base.Supplier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Plugin used for slider tabs
 *
 */
public abstract class AbstractPlugin implements ILockScreenPlugin, OnSlideListener {

    /**
     * Banner id, for banners which range does not use category
     */
    protected static final String EVRIRIO_BANNER_ID = "evririo_banner";
    /**
     * Prefix of the preference keys built by getPluginEnabledKey and
     * getPluginEnabledKeyByPackageFixed, for example "enable_" plus the plugin id.
     */
    protected static final String ENABLE_KEY = "enable_";
    /**
     * Prefix of the key from getPluginNotificationEnabledKey, followed by getPluginId.
     */
    protected static final String NOTIFICATION_ENABLE_KEY = "notification_enable_";
    private static final String TAG = AbstractPlugin.class.getSimpleName();
    /**
     * Shared fallback icon with no secondary drawable (its secondary supplier yields null);
     * getSliderIconCollapsed uses its primary whenever the plugin's own collapsed icon resolves to
     * null.
     */
    protected static final DrawablePair defaultIcon = DrawablePair.create(new DrawableSupplier(Application.getInstance(), R.drawable.icon_outbrain), Suppliers.<Drawable>ofInstance(null));

    /**
     * Why an ad load was cancelled; cancelLoadingAd keeps a pending ad for ACTIVITY_PAUSE while
     * the InterstitialsManager still awaits it, and cancels it for the other reasons.
     */
    public enum CancelReason {
        ACTIVITY_PAUSE,
        TIMEOUT,
        STARTER_CLOSED
    }

    /**
     * This handler is running on the UI thread.
     */
    protected final Handler mHandler;

    protected final Context mContext;

    /**
     * Set through setEnabled, which also reports whether the value changed.
     */
    protected boolean mIsEnabled;

    protected boolean mIsNotificationEnabled;

    /**
     * Returned by isAllowedByDefault; only setAllowByDefault changes it.
     */
    protected boolean mIsAllowByDefault;

    /**
     * Enriched description of this plugin.
     */
    protected EnrichedInformation mEnrichedDescription;

    /**
     * The title typeface.
     */
    protected Typeface mTitleTypeface;

    /**
     * The desc typeface.
     */
    protected Typeface mDescTypeface;

    /**
     * The size of main block, inside slider (without title); it is set in getContentBlockSize method.
     */
    protected ImageSize contentBlockSize;

    /**
     * Current state listener
     */
    private OnFinishedListener mStateListener;

    /**
     * The ThemeManager service is looked up from the Application through a supplier instead of in
     * a field initializer; getCurrentTheme reads it for icon and font colors.
     */
    private final Supplier<ThemeManager> themeManager = SingleUseSupplier.of(new Supplier<ThemeManager>() {
        @Override
        public ThemeManager get() {
            return loadThemeManager();
        }

        public ThemeManager loadThemeManager() {
            return Application.getInstance().getService(ThemeManager.class);
        }
    });

    /**
     * Current activity.
     */
    private WeakReference<Activity> mActivity;

    /**
     * Visibility in settings.
     */
    protected boolean mIsVisible = true;

    /**
     * Source of the banner child built in getSliderChild; it starts as
     * BannerPluginProvider.EMPTY_PROVIDER, and attachBanners swaps null for that same provider.
     */
    private SliderPluginFactory bannersProvider;

    /**
     * Points to the child last returned by getSliderChild; the finish listener,
     * getContentBlockSize and the ad state handling skip their work once it has been collected.
     */
    protected WeakReference<SliderChild> mSliderChildWeakReference;
    /**
     * Collapsed (primary) and expanded (secondary) slider icons; setSliderIcon rejects null, so
     * the constructor and each setter always leave a pair here.
     */
    @NonNull
    private DrawablePair mSliderIcon;
    @Nullable
    private BitmapResolver.DrawableTarget mSettingsIcon;

    /**
     * Last screen passed to onScreenDisplayStatusChange, whether it was shown or hidden;
     * getCurrentScreen returns it.
     */
    private int mCurrentScreen;

    /**
     * Holds the changed collapsed icon set through setCollapsedChangeIcon, and records its use;
     * the consumed and set checks are forwarded to it.
     */
    private final IconChangeTracker iconChanger;

    private final SingleUseSupplier<SharedPreferences> pref;
    /**
     * Key "<pluginId>_DrawerDrawingOrder" for the stored drawing order; it is produced through a
     * supplier because getPluginId depends on the overridable getPluginIndex.
     */
    private final SingleUseSupplier<String> pluginDrawingOrderKey;

    /**
     * Session ids are timestamps from updatePluginState; onVisibilityChanged tracks icon usage
     * only when the impression id lags the current one, so at most once per resume session.
     */
    private long impressionResumeSessionId;
    private long currentResumeSessionId;
    private boolean isCurrentlyVisible;

    /**
     * Currently loaded ad
     */
    protected WeakReference<AdWrapper> mAdBeingLoaded;

    /**
     * skip 1 ad event
     */
    private String mAdEventSkipOnce;

    /**
     * Every reference starts empty, so getActivity and the slider child lookups return null until
     * registerActivity and getSliderChild run. The title and description share one Whitney medium
     * typeface, and setSliderIcon runs last so a null icon pair fails the constructor.
     */
    public AbstractPlugin(@NonNull Context context, @NonNull DrawablePair sliderIcon) {
        mSliderChildWeakReference = new WeakReference<SliderChild>(null);
        bannersProvider = BannerPluginProvider.EMPTY_PROVIDER;
        mAdBeingLoaded = new WeakReference<AdWrapper>(null);
        mContext = context;
        mActivity = new WeakReference<Activity>(null);
        mCurrentScreen = 0;
        isCurrentlyVisible = false;
        iconChanger = new IconChangeTracker(this);
        pref = SingleUseSupplier.of(new Supplier<SharedPreferences>() {
            @Override
            public SharedPreferences get() {
                return loadSharedPreferences();
            }

            public SharedPreferences loadSharedPreferences() {
                return PreferenceManager.getDefaultSharedPreferences(mContext);
            }
        });
        pluginDrawingOrderKey = SingleUseSupplier.of(new Supplier<String>() {
            @Override
            public String get() {
                return buildDrawingOrderKey();
            }

            public String buildDrawingOrderKey() {
                return String.format("%s_DrawerDrawingOrder", getPluginId());
            }
        });

        Typefaces whitney = new StyleFontCreator().createFont(FontName.Whitney, FontStyle.MEDIUM);
        mTitleTypeface = whitney.getInstance(context);
        mDescTypeface = whitney.getInstance(context);
        mHandler = ExecutorsController.INSTANCE.UI_THREAD;
        setSliderIcon(sliderIcon);
    }

    protected final boolean isCurrentlyVisible() {
        return isCurrentlyVisible;
    }

    /**
     * Returns the collapsed slider icon, falling back to the default icon.
     */
    @NonNull
    @WorkerThread
    public final Drawable getSliderIconCollapsed() {
        // A pair with no usable primary falls back to defaultIcon; the precondition only fails if
        // that shared default also resolves to null.
        Drawable drawable = mSliderIcon.getPrimary();
        if (drawable == null) {
            drawable = Preconditions.checkNotNull(defaultIcon.getPrimary(), "default icon pack must always have collapse icon");
        }
        return drawable;
    }

    /**
     * Handles the ability to change the slider icon collapsed.
     */
    @Nullable
    private Drawable getSliderIconCollapsedChange() {
        return getDefaultSliderIconCollapsedChange();
    }

    private Drawable getDefaultSliderIconCollapsedChange() {
        return iconChanger.getIcon();
    }

    /**
     * Icon is used for the Settings list
     *
     * @return the icon
     */
    @Override
    public final Drawable getIcon(final BitmapTarget callback) {
        if (mSettingsIcon == null) {
            return getDefaultSettingsIcon();
        }
        return mSettingsIcon.createDrawable(callback);
    }

    /*
     * Estimate size for slider plugin
     */
    private static ImageSize estimateSize(Context context) {
        int orientation;
        boolean isPortraited;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        orientation = display.getRotation();
        isPortraited = orientation == Surface.ROTATION_0 || orientation == Surface.ROTATION_180;
        Point point = new Point();
        display.getSize(point);
        int width = isPortraited ? point.x : point.y;
        int height = isPortraited ? point.y : point.x;
        return new ImageSize(height / 2,
                (int) (width * 0.9));
    }

    /**
     * Gets color for plugin in default state.
     *
     * @return int color
     */
    protected int getSliderColor() {
        return ContextCompat.getColor(mContext, R.color.slider_bgk_color);
    }

    @Override
    public SliderChild getSliderChild(Context context, int screenHeigth, int screenWidth) {
        final AbstractBannerChild sliderPlugin = getBannersProvider().createSliderPlugin(getActivity());
        final Activity activity = getActivity();
        if (sliderPlugin != null) {
            // The slider plugin gets a view controller only when the current activity implements
            // SliderViewController. Otherwise it has none.
            if (activity != null && activity instanceof SliderViewController) {
                sliderPlugin.setSliderViewController((SliderViewController) activity);
            }
        }

        SliderChild sliderChild = new SliderChild(context, getIconForSlider(),
                getSliderIconCollapsedChange(), getSliderColor(),
                screenHeigth, screenWidth, true, sliderPlugin, mTitleTypeface, mDescTypeface);
        sliderChild.setPlugin(this);
        mSliderChildWeakReference = new WeakReference<SliderChild>(sliderChild);
        return sliderChild;
    }

    @NonNull
    @WorkerThread
    protected SwitchableDrawable getIconForSlider() {
        SwitchableDrawable icon;
        Drawable iconCollapsed = getSliderIconCollapsed();
        if (getCurrentTheme().isCustom()) {
            if (mSliderIcon.hasSecondary()) {
                final Drawable secondary = mSliderIcon.getSecondary();
                if (secondary == null) {
                    icon = new SingleStateDrawable(iconCollapsed);
                } else {
                    icon = new TwoStateDrawable(iconCollapsed, secondary);
                }
            } else {
                icon = new SingleStateDrawable(iconCollapsed);
            }
        } else {
            icon = new SingleStateDrawable(iconCollapsed);
        }
        return icon;
    }

    /**
     * Wraps the given child into a refreshable list child for Slider.
     *
     * @param wrapped         the child to wrap
     * @param connectionState
     * @return AbstractAnimatedChild The child to use in Slider Child.
     */
    protected AbstractAnimatedChild wrapDefaultChild(PluginSliderChild wrapped, ValueHolder<ConnectionState> connectionState,
                                                     Context context, final int screen) {
        final ListChild listChild = new ListChild(context, 0,
                new RefreshScroll.RefreshListener() {
                    @Override
                    public void refresh() {
                        AbstractPlugin.this.update(screen, true);
                    }
                }, connectionState, getSliderColor());
        listChild.setInnerChild(wrapped);

        return listChild;
    }

    /**
     * Builds a header that shows the title and forces an update of its screen when clicked, wraps
     * it in a refreshable list child, and tags it with the R.id.loading id.
     */
    protected AbstractAnimatedChild makeLoadingChild(final String title, final int screen, final LockerActivity.PluginViewType currentViewType,
                                                     final ValueHolder<ConnectionState> lastConnectionState, final Context context) {
        final RssHeaderView rssHeaderView = new RssHeaderView(context, title, currentViewType);
        rssHeaderView.setClickListener(new ClickListener<SceneChild>() {
            @Override
            public void onClick(SceneChild item) {
                // Normalize the data to 0<=x<screens
                update(normalizeScreenIndex(screen), true);
            }
        });
        final AbstractAnimatedChild listChild = wrapDefaultChild(rssHeaderView, lastConnectionState, context, screen);
        listChild.setId(R.id.loading);
        return listChild;
    }

    protected final Context getContext() {
        return mContext;
    }

    /**
     * Notifications from notifyOnFinish reach the slider child only between this call and
     * unregisterUpdateStateListener or onDestroy.
     */
    public final void registerUpdateStateListener() {
        mStateListener = createStateListener();
    }

    private OnFinishedListener createStateListener() {
        mStateListener = new OnFinishedListener() {
            @Override
            public void onFinished(int screenNumber, boolean isNewData) {
                // The slider child is read at notification time, so a child replaced by a later
                // getSliderChild call no longer receives updates.
                final SliderChild sliderChild = mSliderChildWeakReference.get();
                if (sliderChild != null) {
                    sliderChild.onFinished(screenNumber, isNewData);
                }
            }
        };
        return mStateListener;
    }

    public final void unregisterUpdateStateListener() {
        mStateListener = null;
    }

    /**
     * Does nothing without a registered listener; otherwise the index is normalized, for example 4
     * becomes 1 with 3 screens.
     */
    protected final void notifyOnFinish(int screenIndex, boolean dataSuccesfullyLoaded) {
        if (mStateListener != null) {
            mStateListener.onFinished(normalizeScreenIndex(screenIndex), dataSuccesfullyLoaded);
        }
    }

    /**
     * Reports screen 0 as loaded with new data.
     */
    protected void notifyChanged() {
        notifyOnFinish(0, true);
    }

    /**
     * By default every screen reports OK, so refreshIfNoConnection triggers no update unless a
     * subclass overrides this.
     */
    protected ConnectionState getLastConnectionState(int screenIndex) {
        assert isValidScreenIndex(screenIndex) : screenIndex;
        return ConnectionState.OK;
    }

    private boolean isValidScreenIndex(int screenIndex) {
        return screenIndex >= 0 && screenIndex < getScreenCount(LockerActivity.PluginViewType.Slider);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void initializeFromSettings() {
    }

    @NonNull
    protected static DrawablePair createSliderIconFromPreloadedDrawables(@NonNull Context context, @StringRes int collapsedIconName, @DrawableRes int collapsedIconRes) {
        return DrawablePair.createSingle(PreloadedDrawables.createDrawableSupplier(context, collapsedIconName, collapsedIconRes));
    }

    /**
     * Starts a new resume session of this plugin.
     */
    @Override
    @CallSuper
    public void updatePluginState() {
        // The wall-clock time marks a new session; onVisibilityChanged compares it with the
        // session of the last counted impression.
        currentResumeSessionId = System.currentTimeMillis();
    }

    @Override
    public void registerActivity(@NonNull final Activity activity) {
        // The activity is held weakly. onAttachedToActivity is posted to the UI thread only when
        // the activity differs by equals from the previous one, which includes the first
        // registration, when the old reference is empty.
        final Activity oldActivity = mActivity.get();
        mActivity = new WeakReference<Activity>(activity);
        // if activity hasn't been changed, then no need to take any additional action
        if (!activity.equals(oldActivity)) {
            ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAttachedToActivity(activity);
                }
            });
        }
    }

    /**
     * The method is called, when a new activity is set to this plugin. Clients could override this method to perform
     * additional logic
     *
     * @param activity the newly attached activity
     */
    @CallSuper
    @UiThread
    protected void onAttachedToActivity(@NonNull Activity activity) {
        Logger.debugFormat(TAG, "onAttachedToActivity: activity=[%s]", activity);
    }

    @Nullable
    protected final Activity getActivity() {
        return mActivity.get();
    }

    @Override
    public Integer getPluginIndex() {
        // return null by default
        return null;
    }

    @Override
    public void unlock(final int screen, @Nullable final Map<String, String> unlockParameters) {
        unlock(screen);
    }

    @Override
    public boolean setEnabled(boolean isEnabled) {
        // Returns true only when the flag flips, for example false to true; setting the same value
        // returns false.
        boolean result = isEnabled() != isEnabled; // changed flag
        mIsEnabled = isEnabled;
        return result;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }

    @Override
    public boolean setNotificationEnabled(boolean isNotificationEnabled) {
        boolean result = isNotificationEnabled() != isNotificationEnabled; // changed flag
        mIsNotificationEnabled = isNotificationEnabled;
        return result;
    }

    @Override
    public boolean isNotificationEnabled() {
        return mIsNotificationEnabled;
    }

    @Override
    public String getPluginNotificationEnabledKey() {
        return NOTIFICATION_ENABLE_KEY + getPluginId();
    }

    @Override
    public void setVisible(boolean isVisible) {
        this.mIsVisible = isVisible;
    }

    public void setAllowByDefault(boolean isAllowed) {
        mIsAllowByDefault = isAllowed;
    }

    @Override
    public void onSlide(int screenIndex) {
        // Refreshes the shown screen and the one after it when their last state was NO_NETWORK and
        // the connectivity receiver allows data.
        assert isValidScreenIndex(screenIndex);

        screenIndex = normalizeScreenIndex(screenIndex);
        List<Integer> screens = getAdjacentScreens(screenIndex);
        for (Integer screen : screens) {
            refreshIfNoConnection(screen);
        }
    }

    protected List<Integer> getAdjacentScreens(int screen) {
        List<Integer> adjacents = new ArrayList<Integer>();
        adjacents.add(screen);
        // The next screen is added only when it exists: with 3 screens, screen 1 gives [1, 2] and
        // screen 2 gives [2].
        if (screen + 1 < getScreenCount(LockerActivity.PluginViewType.Slider)) {
            adjacents.add(screen + 1);
        }
        return adjacents;
    }

    private void refreshIfNoConnection(int screenIndex) {
        if (getLastConnectionState(screenIndex) == ConnectionState.NO_NETWORK &&
                ConnectivityStateReceiver.getInstance().isDataAllowed()) {
            update(screenIndex, false);
        }
    }

    /**
     * Since client does not know exactly about current screens, internally we must check for correct screen
     *
     * @param screenIndex the requested screen index
     * @return 0 if there are no screens; otherwise <code>screenIndex % screenCount</code>
     */
    private int normalizeScreenIndex(int screenIndex) {
        final int screenCount = getScreenCount(LockerActivity.PluginViewType.Slider);
        // The zero check avoids a division by zero when there are no Slider screens; example: 5
        // screens and index 7 give 2.
        return screenCount == 0 ? 0 : screenIndex % screenCount;
    }

    @Override
    public void onScreenDisplayStatusChange(final int screen, final boolean isDisplayed) {
        mCurrentScreen = screen;
    }

    @Override
    public int getCurrentScreen() {
        return mCurrentScreen;
    }

    @Override
    public boolean isVisibleInSettingsByDefault() {
        return mIsVisible;
    }

    @Override
    public boolean isAllowedByDefault() {
        return mIsAllowByDefault;
    }

    @Override
    public int compareTo(ILockScreenPlugin another) {
        // Plugins whose isDrawerWithChildren is true sort first, because the Boolean comparison is
        // negated; ties are broken by name, then by plugin id. Example: true against false
        // compares to 1, negated to -1, so the drawer with children comes first.
        return Boolean.valueOf(isDrawerWithChildren()).compareTo(another.isDrawerWithChildren()) * -1//reverse order
                == 0 ?
                getName().compareTo(another.getName()) == 0 ?
                        getPluginId().compareTo(another.getPluginId())
                        : getName().compareTo(another.getName())
                : Boolean.valueOf(isDrawerWithChildren()).compareTo(another.isDrawerWithChildren()) * -1;
    }

    @Override
    public int getDrawingOrder() {
        // Integer.MAX_VALUE - 1 is returned when no order has been stored for this plugin.
        return pref.get().getInt(pluginDrawingOrderKey.get(), Integer.MAX_VALUE - 1);
    }

    @Override
    public void setDrawingOrder(int newDrawingOrderAsDrawer) {
        // apply writes asynchronously, but the in-memory preferences already return the new value
        // to getDrawingOrder.
        final SharedPreferences.Editor editor = pref.get().edit();
        editor.putInt(pluginDrawingOrderKey.get(), newDrawingOrderAsDrawer);
        editor.apply();
    }

    @Override
    public boolean isDrawerWithChildren() {
        return false;
    }

    /**
     * Updates the cached size from the live slider child when there is one; otherwise the last
     * cached value is returned, which is null if no child has ever been seen.
     */
    protected final ImageSize getContentBlockSize() {
        if (mSliderChildWeakReference.get() != null) {
            contentBlockSize = mSliderChildWeakReference.get().getContentBlockSize();
        }
        return contentBlockSize;
    }

    @Override
    @CallSuper
    public void onCollapse(SliderChild child) {
        // Removes the locker activity's overlay, if there is one, before cancelling any pending
        // ad.
        final LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
        if (lockerActivity != null) {
            lockerActivity.removeOverLayer();
        }
        cancelLoadingAd();
    }

    protected void cancelLoadingAd() {
        // With no current locker activity, or one that is not paused, the cancel counts as
        // STARTER_CLOSED; a paused activity makes it ACTIVITY_PAUSE, which can keep a pending ad
        // alive.
        final LockerActivity lockerActivity = LockerActivity.getCurrentActivity();
        CancelReason reason = CancelReason.STARTER_CLOSED;
        String s = "Starter closed";
        if (lockerActivity != null) {
            if (lockerActivity.isPaused()) {
                reason = CancelReason.ACTIVITY_PAUSE;
                s = "Activity closed";
            }
        }
        cancelLoadingAd(s, reason);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onExpand(SliderChild child) {
        getPluginId();
    }

    @Override
    @CallSuper
    public void onStartDrag(SliderChild child) {
        // Dragging an expanded slider cancels a pending ad; dragging a collapsed one leaves it
        // alone.
        if (!child.isCollapsed()) {
            cancelLoadingAd();
        }
    }

    @Override
    public String getPluginId() {
        // plugin index is appended to the class name when present
        Integer pluginIndex = getPluginIndex();
        String pluginIdByClassName = getClass().getName();
        return pluginIndex != null ? pluginIdByClassName + pluginIndex : pluginIdByClassName;
    }

    @Override
    public void screenOrienationChange(int screenOrientation) {
    }

    @Override
    public String toString() {
        return getPluginId();
    }

    @Override
    public void attachBanners(final SliderPluginFactory repo) {
        // Passing null restores the empty provider.
        bannersProvider = repo == null ? BannerPluginProvider.EMPTY_PROVIDER : repo;
    }

    public int getId() {
        return 0;
    }

    /**
     * Keeps the current collapsed icon and replaces only the expanded one.
     */
    public final void setSliderIconExpanded(Supplier<Drawable> icon) {
        setSliderIcon(mSliderIcon.withSecondary(icon));
    }


    public final void setDefaultSliderIconCollapsed(Supplier<Drawable> icon) {
        setSliderIcon(mSliderIcon.withPrimary(icon));
    }

    @Override
    public final void setSliderIcon(@NonNull DrawablePair sliderIcon) {
        mSliderIcon = Preconditions.checkNotNull(sliderIcon);
    }

    @Override
    public final void setSettingsIcon(@NonNull BitmapResolver.DrawableTarget icon) {
        mSettingsIcon = icon;
    }

    @Override
    public String getPluginEnabledKey() {
        // Example: the name "Daily News" gives the key "enable_daily_news".
        return ENABLE_KEY + getName().replace(" ", "_").toLowerCase();
    }

    @Override
    public String getPluginEnabledKeyByPackage() {
        return getPluginEnabledKeyByPackageFixed();
    }

    protected final String getPluginEnabledKeyByPackageFixed() {
        return ENABLE_KEY + getPluginId();
    }

    @Override
    public String getPackageName() {
        return getClass().getPackage().getName();
    }


    @Override
    public void setCollapsedChangeIcon(Bitmap icon, String id) {
        // The bitmap is wrapped with the context resources so that it draws at the device density;
        // the id goes to the icon change tracker along with it.
        iconChanger.setIcon(new BitmapDrawable(mContext.getResources(), icon), id);
    }

    @Override
    public void setEnrichedInformation(EnrichedDrawerData enrichedDrawerData) {
        mEnrichedDescription = new EnrichedInformation(enrichedDrawerData);
    }

    @Override
    public EnrichedInformation getEnrichedInformation() {
        return mEnrichedDescription;
    }

    @Override
    public boolean isChangedIconConsumed(Drawable currentSliderIcon) {
        return iconChanger.isChangedIconConsumed(currentSliderIcon);
    }

    @Override
    public boolean isChangedIconSet(Drawable currentSliderIcon) {
        return iconChanger.isChangedIconSet(currentSliderIcon);
    }

    @Override
    public void markChangedIconConsumed(Drawable currentSliderIcon) {
        iconChanger.markChangedIconConsumed(currentSliderIcon);
    }

    @Override
    public void markChangedIconSet(Drawable currentSliderIcon) {
        iconChanger.markChangedIconSet(currentSliderIcon);
    }

    public SliderPluginFactory getBannersProvider() {
        return bannersProvider;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        Logger.debugFormat(TAG, "onVisibilityChanged: plugin=%s visible=%s isCurrentlyVisible=%s", getPluginId(), visible, isCurrentlyVisible);
        // Usage is tracked only on a hidden-to-visible change, and only once per session started
        // by updatePluginState. Repeated true calls, or a second appearance within the same
        // session, track nothing.
        if (visible && !isCurrentlyVisible) {
            if (impressionResumeSessionId != currentResumeSessionId) {
                iconChanger.trackIconUsage();
                impressionResumeSessionId = currentResumeSessionId;
            }
        }
        isCurrentlyVisible = visible;
    }

    @Override
    @CallSuper
    public void onDestroy(final Activity activity) {
        // The reference is cleared only when the destroyed activity is the registered one, so
        // destroying an older activity keeps the newer registration.
        if (activity == getActivity()) {
            mActivity = new WeakReference<Activity>(null);
        }
        unregisterUpdateStateListener();
    }

    @Override
    public boolean isTrashable() {
        return true;
    }

    @Override
    public SpannableString getSpannableScreenDescription(int screenNumber) {
        return null;
    }

    @Override
    @ColorInt
    public int getTitleFontColor() {
        return getCurrentTheme().getSliderFontColor();
    }

    /**
     * Keeps the title color's RGB and forces the alpha byte to 0x66 (102 of 255); a white title
     * 0xFFFFFFFF becomes 0x66FFFFFF.
     */
    @Override
    @ColorInt
    public int getDescriptionFontColor() {
        // use the same color, but with .4 opacity
        return 0x66000000 | (0x00FFFFFF & getCurrentTheme().getSliderFontColor());
    }

    @Override
    public int getTitleBackColor() {
        return getCurrentTheme().getSliderMainColor();
    }

    @NonNull
    private Theme2 getCurrentTheme() {
        return themeManager.get().getCurrentTheme();
    }

    @Override
    public void onResume() {

    }

    @Override
    @CallSuper
    public void onPause() {

    }

    @Override
    @CallSuper
    public void onStop() {
        // Stopping is treated as an activity pause, so an ad the InterstitialsManager still awaits
        // is kept.
        cancelLoadingAd("Activity closed", CancelReason.ACTIVITY_PAUSE);
    }

    @Override
    @CallSuper
    public void onInterstitialStateChange(@NonNull final AdWrapper adWrapper, @NonNull final AdWrapper.IInterstitialsStateListener.AdState adState) {

        Logger.d(TAG, "onInterstitialStateChange() called with: ad = [" + adWrapper + "], state = [" + adState + "]");

        // STARTED remembers the ad weakly. FINISHED and FAILED clear it and re-enable input on the
        // live slider child. Other states only get logged.
        switch (adState) {
            case STARTED:
                mAdBeingLoaded = new WeakReference<AdWrapper>(adWrapper);
                break;
            case FINISHED:
            case FAILED:
                mAdBeingLoaded.clear();
                final SliderChild sliderChild = mSliderChildWeakReference.get();
                if (sliderChild != null) {
                    sliderChild.enableContentInput();
                }
                break;
        }
    }

    @CallSuper
    protected void cancelLoadingAd(String reason, CancelReason cancelReason) {
        if (cancelReason == CancelReason.TIMEOUT) {
        }

        // Does nothing when no ad is being loaded. Otherwise the reference is cleared before
        // cancelling, the cancel is reported to GA only if the manager confirms it, and FAILED is
        // then dispatched so that slider input is re-enabled and overriding subclasses see the end
        // of the load.
        final AdWrapper adWrapper = mAdBeingLoaded.get();
        if (adWrapper != null) {
            InterstitialsManager manager = InterstitialsManager.getInstance(mContext);

            if (cancelReason == CancelReason.ACTIVITY_PAUSE) {
                if (manager.isAwaitingAd()) {
                    // an ad is still awaited, so keep the reference
                    return;
                }
            }

            Logger.d(TAG, "cancelLoadingAd - reason: " + reason);
            mAdBeingLoaded.clear();
            boolean isCanceled = manager.cancelAd2(adWrapper);
            if (isCanceled) {
                final JSONObject json = manager.buildReport(adWrapper, reason);
                GA.getInstance(mContext).getEventSink().reportAdCanceled(adWrapper.getPluginId(),
                        adWrapper.getSetterName(), json, adWrapper.isPreloadingEnabled());
            }
            onInterstitialStateChange(adWrapper, AdWrapper.IInterstitialsStateListener.AdState.FAILED);
        }
    }


    @Override
    public boolean softPauseActivity() {
        return true;
    }

    @Override
    public void skipAdEventOnce(final String adEvent) {
        mAdEventSkipOnce = adEvent;
    }

    @Override
    public boolean shouldSkipAdEventOnce(@NonNull final String adEvent) {
        boolean ret = false;
        if ((mAdEventSkipOnce != null) && (mAdEventSkipOnce.equals(adEvent))) {
            ret = true;
            mAdEventSkipOnce = null;
        }
        return ret;
    }

    @Override
    public void additionalSetUp(boolean visible) {
    }


    public boolean isExpandedIconNeedsRefresh() {
        // True when the pair has an expanded entry for which hasSecondaryDrawable reports no
        // drawable yet.
        return mSliderIcon.hasSecondary() && !mSliderIcon.hasSecondaryDrawable();
    }

    public boolean isCollapsedIconNeedsRefresh() {
        // True while the collapsed icon is still the default one, including when the plugin's own
        // icon resolved to null and getSliderIconCollapsed fell back to it.
        return areSame(getSliderIconCollapsed(), defaultIcon.getPrimary());
    }

    private static boolean areSame(@Nullable Drawable d1, @Nullable Drawable d2) {
        // Two nulls match, and a single null never matches. Otherwise drawables match when they
        // are equal or share a constant state, which covers separate drawables created from the
        // same source.
        if (d1 == null) {
            return d2 == null;
        }
        //noinspection SimplifiableIfStatement
        if (d2 == null) {
            return false;
        }
        return d1.equals(d2) || Objects.equals(d1.getConstantState(), d2.getConstantState());
    }

    @NonNull
    protected abstract Drawable getDefaultSettingsIcon();

    public boolean isSettingsIconNeedsRefresh() {
        // True while no settings icon target is set, which is when getIcon falls back to
        // getDefaultSettingsIcon.
        return mSettingsIcon == null;
    }

    protected void destroyInterstitialLoadingView(@NonNull ViewGroup mainLayout, @NonNull View interstitialLoadingView) {
        // Removes the view from the layout and also sets it to GONE.
        Logger.d(TAG, "JONAH destroyInterstitialLoadingView ");
        mainLayout.removeView(interstitialLoadingView);
        interstitialLoadingView.setVisibility(View.GONE);
    }

    protected void resumeInterstitialLoadingView(@NonNull View interstitialLoadingView) {
        // resume loading and animation
        Logger.d(TAG, "Jonah resumeInterstitialLoadingView");
        // The animation is resumed only for a LoadingView; other views are just made visible.
        interstitialLoadingView.setVisibility(View.VISIBLE);

        if (interstitialLoadingView instanceof LoadingView) {
            Logger.d(TAG, "Jonah resumeAnimation");
            ((LoadingView) interstitialLoadingView).resumeAnimation();
        }
    }

    @NonNull
    protected View initInterstitialLoadingView(ViewGroup mainLayout) {
        Logger.d(TAG, "Jonah initInterstitialLoadingView");
        View interstitialLoadingView;
        // Creates a LoadingView on a white background and adds it to the given layout, so callers
        // pass the same layout to destroyInterstitialLoadingView later.
        interstitialLoadingView = new LoadingView(mContext);
        interstitialLoadingView.setBackgroundColor(Color.WHITE);
        Logger.d(TAG, "Jonah interstitialLoadingView");
        mainLayout.addView(interstitialLoadingView);
        Logger.d(TAG, "Jonah interstitialLoadingView");
        return interstitialLoadingView;
    }
}

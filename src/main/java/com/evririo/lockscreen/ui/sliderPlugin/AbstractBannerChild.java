/*
 * Base for a slider banner whose visibility is driven by a shown flag, a suppressed flag and slide
 * animations. The constructor loads the banner's stored UI configuration, which then selects top
 * or bottom animations, the layout offset and the position key suffix. showBanner reveals content
 * only while shown and not suppressed, and hide clears the flag and removes the banner immediately
 * or after the slide-out ends. Subclasses build bannerContainer lazily through createBannerView2
 * and are told through onHidden once it is gone. setShown also registers or unregisters this
 * object with the WebViewManager singleton.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.base.WebViewManager;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.child.SliderViewHelper;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.suspendMonetization.MonetizationAsset;
import com.evririo.start.server.recommender.model.Position;
import com.evririo.start.server.recommender.model.StarterUIConfiguration;
import com.evririo.start.server.recommender.model.ViewType;
import com.google.common.base.Preconditions;

import java.sql.SQLException;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("WrongCall")
public abstract class AbstractBannerChild extends SliderPluginBase {

    private static final String TAG = AbstractBannerChild.class.getSimpleName();
    protected final String mPluginId;
    protected final SliderViewHelper childView;
    private final String positionKey;
    private final WebViewManager mWebViewConsumersManager;

    private StarterUIConfiguration uiConfiguration;
    protected ViewGroup bannerContainer;
    protected Animation slideInAnimation;
    protected Animation slideOutAnimation;
    protected Animation.AnimationListener slideOutListener;
    protected String mAdUnitId;
    private BannerCallback callback;

    private volatile boolean shown = false;
    private boolean hiddenRequested = false;
    private boolean suppressed = false;
    protected boolean slideInRunning = false;

    private String starterId;

    public AbstractBannerChild(final Context context, final int pluginIndex, final String starterId, final String starterName, String positionKey) {
        super(context, pluginIndex);

        this.starterId = Preconditions.checkNotNull(starterId);
        mPluginId = com.google.common.base.Strings.nullToEmpty(starterName);
        childView = new SliderViewHelper();

        // hide the banner as long as there is no content
        hide(false);

        // The configuration query uses mPluginId, so it must run after mPluginId is set. It must
        // also run before initAnimations and before positionKey is built, since both read
        // uiConfiguration.
        loadUiConfiguration();
        initAnimations(context);

        if (null != uiConfiguration) {
            // The key gets a lower-case position suffix, e.g. positionKey "lock" with a TOP
            // configuration gives "lock_top". With no configuration it falls back to bottom, and a
            // null key gives "_bottom".
            this.positionKey = com.google.common.base.Strings.nullToEmpty(positionKey) + "_" + uiConfiguration.getPosition().name().toLowerCase();
        } else {
            this.positionKey = com.google.common.base.Strings.nullToEmpty(positionKey) + "_" + Position.BOTTOM.name().toLowerCase();
        }

        mWebViewConsumersManager = WebViewManager.getInstance();
    }

    /**
     * @return whether showing the banner is suppressed
     */
    public boolean isSuppressed() {
        return suppressed;
    }

    /**
     * @param suppress whether showing the banner is suppressed
     */
    public void setSuppressed(boolean suppress) {
        suppressed = suppress;
    }

    /**
     * Attaching a controller also lifts any earlier suppression.
     */
    public void setSliderViewController(SliderViewController sliderViewController) {
        setSuppressed(false);
        this.childView.setSliderViewController(sliderViewController);

    }

    /**
     * getBannerContainer calls this only while bannerContainer is null and then returns that
     * field, so implementations are expected to assign bannerContainer here.
     */
    protected abstract void createBannerView2();

    @Override
    protected void onAnimationFinished() {
    }

    @Override
    public void onDraw(final Canvas canvas) {
        if (null == canvas) {
            return;
        }
        // Saving and restoring keeps any canvas changes made by the child view from reaching later
        // drawing.
        canvas.save();
        this.childView.onDraw(canvas);
        canvas.restore();
    }

    /**
     * Expects bannerContainer to exist already, e.g. through getBannerContainer. If the banner is
     * not shown or is suppressed, the container is collapsed instead, so content that loads late
     * stays hidden.
     */
    protected void showBanner(View banner) {
        if (null == banner) {
            Logger.d(TAG, "banner is null, abort");
            return;
        }
        if (!isShown() || suppressed) {
            bannerContainer.setVisibility(View.GONE);
            childView.hide();
            return;
        }

        bannerContainer.setVisibility(View.VISIBLE);

        // slideInRunning becomes true when the slide-in starts and is cleared only in hideNow.
        // Repeated calls while visible therefore do not replay the animation.
        if (!slideInRunning) {
            slideInAnimation.cancel();
            bannerContainer.startAnimation(slideInAnimation);
        }
        childView.show();
        banner.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only while shown. The flag is cleared before any animation starts, so a later
     * showBanner or slide-out end sees the banner as hidden.
     */
    public void hide(boolean animate) {
        if (isShown()) {
            Logger.d(TAG, "hide: isShown=" + isShown());
            setShown(false);
            if (animate) {
                slideOutAnimation.cancel();
                // The slide-out listener does the real hiding when the animation ends.
                slideOutAnimation.setAnimationListener(slideOutListener);
                bannerContainer.startAnimation(slideOutAnimation);
            } else {
                // hide immediately
                hideNow();
            }
        }
    }

    /**
     * Returns early if the container was never created. The view changes are posted to the UI
     * thread, and resetting slideInRunning lets the next showBanner play the slide-in again.
     */
    private void hideNow() {
        if (bannerContainer == null || childView == null)
            return;
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bannerContainer.setVisibility(View.GONE);
                childView.hide();
                slideInRunning = false;
                onHidden();
            }
        });
    }

    public abstract void onHidden();

    /**
     * Loads the banner content again.
     */
    public abstract void refresh();


    @Override
    public void onMeasure(int width, int height) {
    }

    public void layoutBanner(final int w, final int h, final int plsHeight) {
        mWidth = w;
        mHeight = h;
        if (uiConfiguration != null && uiConfiguration.getPosition() == Position.TOP) {
            childView.layout(getX(), getY(), mWidth, mHeight);
        } else {
            // Bottom banners are aligned to the lower edge of the plugin area, e.g. getY() 0,
            // plsHeight 1920 and h 150 put the banner top at 1770.
            childView.layout(getX(), getY() + plsHeight - h, mWidth, mHeight);
        }
    }

    public boolean isAnimating() {
        return false;
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * shown is volatile because hideNow's posted task and other callers may read it from different
     * threads. The WebViewManager holds this object only while it is shown.
     */
    public void setShown(boolean s) {
        shown = s;
        if (shown) {
            mWebViewConsumersManager.addHolder(this);
        } else {
            mWebViewConsumersManager.removeHolder(this);
        }
    }


    @SuppressLint("DefaultLocale")
    public static boolean isAdMob(String networkName) {
        // Matches case-insensitively, and a null name gives false.
        return (networkName != null && networkName.equalsIgnoreCase("AdMob"));
    }

    String getPositionKey() {
        return positionKey;
    }

    /**
     * Sums the three dimensions in pixels and truncates only the total, so fractional parts add up
     * before the cast.
     */
    public static int getBannerHeight(Context c, int widthSpec) {
        return (int) (c.getResources().getDimension(R.dimen.banner_height) + c.getResources().getDimension(R.dimen.banner_shadow) + c
                .getResources().getDimension(R.dimen.banner_black_thin_line));
    }

    public ViewGroup getBannerContainer() {
        if (bannerContainer == null) {
            createBannerView2();
        }
        return bannerContainer;
    }

    public BannerCallback getCallback() {
        return callback;
    }

    public void setCallback(BannerCallback callback) {
        this.callback = callback;
    }

    public static interface BannerCallback {
        void onBannerStart();

        void onBannerEnd();

        void runOnUi(Runnable r);

        /**
         * The banner could not be loaded; the owner shows its fallback.
         */
        void onBannerFailed();

        /**
         * The banner content is loaded; the owner shows it and then runs the given report.
         */
        void onBannerLoaded(Runnable onShown);
    }

    /**
     * Asks the app's monetization suspension state whether the banner asset is currently enabled.
     */
    protected boolean canShowBanner() {
        return Application.getInstance().getSuspendMonetization().isMonetizationEnabled(MonetizationAsset.BANNER);
    }

    /**
     * Takes the first row whose target_starter equals mPluginId and whose view_type is BANNER, or
     * null when none matches. On SQLException the error is logged and uiConfiguration keeps its
     * value, which is null on the constructor call, and callers then treat the banner as
     * bottom-positioned.
     */
    public void loadUiConfiguration() {
            try {
                uiConfiguration = Application.getInstance().getPersistencyManager().getDao(StarterUIConfiguration.class).queryBuilder()
                        .where()
                        .eq("target_starter", mPluginId)
                        .and()
                        .eq("view_type", ViewType.BANNER)
                        .queryForFirst();
            } catch (final SQLException e) {
                Logger.e(TAG, "initUIConfiguration", e);
            }
    }

    public void initAnimations(final Context context) {
        // Init animations for the banner
        if (uiConfiguration == null || uiConfiguration.getPosition() != Position.TOP) {
            slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_bottom);
            slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_bottom);
        } else {
            slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top);
            slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top);
        }

        // Integer division cuts each resource duration to a third, e.g. 300 ms becomes 100 ms.
        slideInAnimation.setDuration(slideInAnimation.getDuration() / 3);
        slideOutAnimation.setDuration(slideOutAnimation.getDuration() / 3);

        // Only the start callback matters here. It marks the slide-in as running until hideNow
        // resets the flag.
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
                slideInRunning = true;
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
            }
        });
        slideOutListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(final Animation animation) {
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {
            }

            @Override
            public void onAnimationEnd(final Animation animation) {
                // The end of the slide-out is where the banner is actually hidden, unless it was
                // shown again meanwhile.
                if (!isShown()) {
                    hideNow();
                }
            }
        };
    }

    public StarterUIConfiguration getUiConfiguration() {
        return uiConfiguration;
    }

    /**
     * Builds a compact JSON string for tracking. "auid" is always put; org.json drops a key whose
     * value is null, so a null ad unit id leaves it out. "r" appears only for ads that were not
     * shown. The stats block adds s as 1 or 0, t, c and a fixed mc of -1, e.g. shown with stats
     * gives auid, s 1, t, c and mc -1.
     */
    protected String buildTrackingParams(boolean isAdShown, boolean statRequired, long lastVisit, int impCounter, String reason) {
        JSONObject jo = new JSONObject();

        try {
            jo.put("auid", mAdUnitId);

            if (!isAdShown) {
                jo.put("r", reason);
            }

            if (statRequired) {
                jo.put("s", (isAdShown ? 1 : 0));
                jo.put("t", lastVisit);
                jo.put("c", impCounter);
                jo.put("mc", -1);
            }
        } catch (JSONException e) {
            // On a JSON error the message is logged and whatever was put so far is still returned.
            Logger.e(TAG, e.getMessage());
        }

        return jo.toString();
    }
}

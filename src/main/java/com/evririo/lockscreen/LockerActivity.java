/*
 * Runs the lock screen as an activity and ties the controllers that draw it to the Android
 * lifecycle. onCreate builds the sliding menu, the draw controller with its slider panel, and the
 * notification, unlock and strategy controllers; it also registers the screen on/off receivers.
 * onResume sets window flags, checks the user and the device security, reloads theme and
 * background, registers the resume-time receivers, resumes plugins and queues ResumeTasksRunnable,
 * which marks plugins initialized and replays any activity result that arrived early; onPause
 * undoes most of this. Plugins are loaded off the UI thread after the first global layout and are
 * deferred while a slider is expanded. Dynamic backgrounds are loaded through a class loader in
 * DynamicThemeLoadTask and bound by reflection, while the static StaticActivityState exposes the
 * current instance and its visibility to static helpers.
 */
package com.evririo.lockscreen;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evririo.lockscreen.appservices.LocationProvider;
import com.evririo.lockscreen.appservices.EventBusHolder;
import com.evririo.lockscreen.appservices.KeyguardIntentHandler;
import com.evririo.lockscreen.appservices.OsdStatsSettings;
import com.evririo.lockscreen.base.BaseFragmentActivity;
import com.evririo.lockscreen.customtabs.CustomTabsConnection.CustomTabsSessionLauncher;
import com.evririo.lockscreen.cache.CacheManager;
import com.evririo.lockscreen.controller.PanelFactory;
import com.evririo.lockscreen.controller.MissedEventsManager;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.customization.SlidingMenuIconFetcherIntentService;
import com.evririo.lockscreen.delayedActivation.DelayedActivationBroadcastReceiver;
import com.evririo.lockscreen.dialogs.AbstractLimitedDisplayDialog;
import com.evririo.lockscreen.dialogs.DialogManager;
import com.evririo.lockscreen.highscore.HighScoreClient;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.launcher.GuideDialog;
import com.evririo.lockscreen.launcher.Launcher;
import com.evririo.lockscreen.launcher.HomeButtonWizardManager;
import com.evririo.lockscreen.launcher.LauncherPreferences;
import com.evririo.lockscreen.manager.OreoSystemEventsReceiver;
import com.evririo.lockscreen.notifications.NotificationController;
import com.evririo.lockscreen.notifications.NotificationDAO;
import com.evririo.lockscreen.notifications.NotificationSliderChild;
import com.evririo.lockscreen.pluginstate.PluginStateManager;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.PluginLifecycle;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayer;
import com.evririo.lockscreen.plugins.search.persistent.SearchProviderEntity;
import com.evririo.lockscreen.plugins.webview.VideoFullscreenController;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.security.DeviceLockState;
import com.evririo.lockscreen.security.DeviceSecurity;
import com.evririo.lockscreen.security.fingerprint.AuthenticationDelegate;
import com.evririo.lockscreen.security.fingerprint.LockSecurityManager;
import com.evririo.lockscreen.security.fingerprint.SecurityHelper;
import com.evririo.lockscreen.settings.PromotionStrategy;
import com.evririo.lockscreen.settings.views.StyledTextView;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.surface.SurfaceView;
import com.evririo.lockscreen.theme.InstalledTheme;
import com.evririo.lockscreen.theme.Theme2;
import com.evririo.lockscreen.theme.ThemeErrorRecord;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.theme.server.FileBackedServerTheme;
import com.evririo.lockscreen.ui.DrawController;
import com.evririo.lockscreen.ui.SelectionNotifyingView;
import com.evririo.lockscreen.ui.PanelChild;
import com.evririo.lockscreen.ui.OpacityGroup;
import com.evririo.lockscreen.ui.UnlockButtonController;
import com.evririo.lockscreen.ui.ViewOpacityAdapter;
import com.evririo.lockscreen.ui.adapter.PluginListAdapter;
import com.evririo.lockscreen.ui.child.SceneChild;
import com.evririo.lockscreen.ui.demo.DemoDecoratable;
import com.evririo.lockscreen.ui.demo.DemoDecorator;
import com.evririo.lockscreen.ui.demo.DemoDecoratorCreator;
import com.evririo.lockscreen.ui.sliderPlugin.GlowTimer;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChild;
import com.evririo.lockscreen.ui.sliderPlugin.SliderViewController;
import com.evririo.lockscreen.ui.sliderPlugin.SliderPanel;
import com.evririo.lockscreen.ui.sliderPlugin.SliderChildListener;
import com.evririo.lockscreen.ui.slidingmenu.SlidingMenu;
import com.evririo.lockscreen.ui.utils.ImmersiveMode;
import com.evririo.lockscreen.ui.utils.SystemUiImmersiveMode;
import com.evririo.lockscreen.ui.utils.LocaleManager;
import com.evririo.lockscreen.ui.utils.LocaleState;
import com.evririo.lockscreen.ui.utils.OverlayDialog;
import com.evririo.lockscreen.ui.utils.DialogWindowHost;
import com.evririo.lockscreen.ui.utils.ScreenDimmer;
import com.evririo.lockscreen.ui.utils.ShowStrategiesController;
import com.evririo.lockscreen.upgrade.VersionChecker;
import com.evririo.lockscreen.user.UserCheckerFactory;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.debug.Span;
import com.evririo.lockscreen.utils.debug.Tracer;
import com.evririo.lockscreen.utils.throttle.ConditionGate.Condition;
import com.evririo.lockscreen.utils.session.SessionTrigger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.evririo.lockscreen.utils.reflection.ReflectionClassLoader;
import com.evririo.lockscreen.utils.reflection.ReflectionResourceResolver;
import com.evririo.lockscreen.viewbinding.BaseViewWrap;
import com.evririo.lockscreen.viewbinding.GenericCallbackInterface;
import com.evririo.lockscreen.viewbinding.LockScreenDelegate;
import com.evririo.lockscreen.viewbinding.Renderable;
import com.evririo.lockscreen.viewbinding.ResourceResolver;
import com.evririo.lockscreen.viewbinding.ResourceResolverInterface;
import com.evririo.lockscreen.viewbinding.ViewBindingClassLoader;
import com.evririo.lockscreen.viewbinding.animations.AnimationSpace;
import com.evririo.lockscreen.viewbinding.util.highscores.IHighScoreCallback;
import com.google.common.base.Preconditions;
import com.google.firebase.perf.metrics.AppStartTrace;
import android.support.v4.view.ViewCompat;
import com.brilerex.plugin.util.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Activity responsible for lock screen behavior and UI
 */
public class LockerActivity extends BaseFragmentActivity implements ViewTreeObserver.OnGlobalLayoutListener,
        CustomizationManager.ParamsObserver, ListenerProvider, ReceiverConfig,
        SlidingMenuFragment.MenuListener, VideoFullscreenController,
        ThemeManager.ThemeListener, DemoDecoratable, SliderViewController, LockScreenDelegate {

    /**
     * Shared filters that onResume registers: battery changes go to themeChangeReceiver (a
     * BatteryWidgetReceiver) and time ticks to StaticActivityState.webViewReceiver; both are
     * unregistered again in onPause.
     */
    private static final IntentFilter batteryChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    private static final IntentFilter timeTickFilter = new IntentFilter(Intent.ACTION_TIME_TICK);

    /**
     * Set when the locker was disabled because the current user is not allowed to use it
     */
    private static boolean ctsDisabled = false;

    /**
     * Sets the plugins of the current activity, if it is showing
     */
    private static final Runnable setPluginsTask = new Runnable() {
        // Posted on the UI thread by scheduleSetPlugins, so it runs at most once for each burst of
        // requests.
        @Override
        public void run() {
            // Drops any further copy of this task still queued, so a second post made before this
            // run cannot trigger another setPlugins.
            ExecutorsController.INSTANCE.UI_THREAD.removeCallbacks(this);
            LockerActivity activity = LockerActivity.getCurrentActivity();
            // Does nothing when there is no current instance or the locker is not visible;
            // setPlugins would skip in that case anyway.
            if (activity != null && LockerActivity.isShowing()) {
                activity.setPlugins();
            }
        }
    };

    /**
     * Logger TAG
     */
    private static final String TAG = LockerActivity.class.getSimpleName();

    private static final Method collapsePanelsMethod;
    private static final Method disableStatusBarMethod;

    static {
        Method disableMethod = null;
        Method collapseMethod = null;
        try {
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            collapseMethod = statusBarManager.getMethod("collapsePanels");
            collapseMethod.setAccessible(true);
            disableMethod = statusBarManager.getMethod("disable", int.class);
        } catch (final NoSuchMethodException e) {
            Logger.debug(TAG, "onResume disable NoSuchMethodException ");
        } catch (final ClassNotFoundException e) {
            Logger.debug(TAG,
                    "onResume disable notification bar ClassNotFoundExcep0tion");
        }
        collapsePanelsMethod = collapseMethod;
        disableStatusBarMethod = disableMethod;
    }

    /**
     * The key for storing index of selected plugin menu item on orientation changing
     */
    private static final String PLUGIN_NAME_ON_ORIENTATION_KEY = "plugin_name_on_orientation_KEY";

    /**
     * The key for storing selected plugin menu item screen position (0,1) on orientation changing
     */
    private static final String PLUGIN_SCREEN_ON_ORIENTATION_KEY = "plugin_screen_on_orientation_KEY";

    /**
     * Default PluginsController, assigned in onCreate after the provisioning check; onStart,
     * onResume, onPause, onStop and onDestroy walk its plugin list to forward lifecycle calls.
     */
    private PluginsController pluginsController;
    /**
     * Pending events which arrived to {@link #onActivityResult(int, int, Intent)} when plugins have not been initialized
     */
    private PendingActivityResult pendingResult;
    /**
     * True from onResume (after its early finish checks) until onPause; isPaused returns its
     * negation and dismissRunnable only acts while it is true.
     */
    private boolean resumed;
    /**
     * One-shot task run and then cleared at the end of ResumeTasksRunnable, on the executor thread
     * that runs it, not on the UI thread.
     */
    private Runnable afterResumeCallback;
    private GA analytics;
    /**
     * UI-thread handler from ExecutorsController, set in onCreate; used for the delayed strategy
     * launch, dismissRunnable, theme list refresh and the delayed nullifyFields.
     */
    private Handler uiHandler;
    /**
     * Filled lazily by getMainLayout on first use and then reused; nullifyFields sets it back to
     * null after destroy.
     */
    private ViewGroup mainLayout;
    private ImageView backgroundImage;
    private SlidingMenu slidingMenu;
    private SlidingMenuFragment menuFragment;
    /**
     * Theme seen at the last onResume. onPause sets it to null, so on the next resume the
     * comparison with the current theme fails and the draw controller resources are refreshed
     * again.
     */
    private Theme2 currentTheme;
    private String pendingPluginId;

    /* Controllers */
    /** The main controller for unlock button. */
    private UnlockButtonController unlockButtonController;

    /** Handles notifications */
    private NotificationController notificationController;

    /** Controls immersive mode of the activity window */
    private ImmersiveMode immersiveMode;
    /**
     * Background loader in flight. obtainBackgroundView starts a new one only when this is null or
     * loads a different package than dynamicThemeName; onPostExecute resets it to null.
     */
    private DynamicThemeLoadTask themeLoadTask;
    /**
     * Holds either backgroundImage or the dynamic background view; updateBackground and
     * setBackgroundView swap its only child.
     */
    private RelativeLayout backgroundContainer;
    /**
     * Reused MATCH_PARENT params for whatever view is put into backgroundContainer.
     */
    private RelativeLayout.LayoutParams fullLayoutParams;
    /**
     * Name of the dynamic theme to show, or "old_style_background" when the static theme image is
     * used instead.
     */
    private String dynamicThemeName;
    /**
     * Receives key presses, high scores and generic callbacks for dynamic themes; set to null in
     * onDestroy.
     */
    private HighScoreClient eventTracker;
    /**
     * Built in onCreate with the slider panel that attachDrawController assigned just before, so
     * that call must come first.
     */
    private PluginStateManager pluginLayoutController;
    /** if true we skip onConfiguration() generated by lockerOn/lockerOff */
    private boolean skipOrientationRecreate;
    /**
     * Application-wide theme manager; this activity registers as its listener in onCreate and
     * calls release() in onDestroy.
     */
    private ThemeManager themeManager;

    /**
     * Listener stored and returned through setListener/getListener; null until something sets it.
     */
    @Nullable
    private CustomTabsSessionLauncher dynamicBackground;
    /**
     * Finds the show strategy for a trigger in launchShowStrategy.
     */
    private ShowStrategiesController showStrategiesController;

    /**
     * Intent interceptor
     */
    private KeyguardIntentHandler intentInterceptor;
    /**
     * Strategy found by launchShowStrategy and waiting for its delayed run; while it is non-null,
     * later triggers reuse it instead of looking up a new one.
     */
    private PromotionStrategy activityShowStrategy;

    /**
     * holds view manager for plugin views operations.
     */
    private SurfaceView surfaceView;

    /**
     * Controls the drawing of the background.
     */
    private DrawController drawController;

    /**
     * panel plugin, holds all panels in locker slider (panel_plugin)
     */
    private SliderPanel sliderPanel;

    /**
     * Builds the panel_drawers opacity group in attachDrawController.
     */
    private PanelFactory pluginViewController;

    /**
     * The main controller that all the association between views and model.
     */
    private MissedEventsManager viewController;
    /**
     * Despite its name it holds the BatteryWidgetReceiver built in onCreate; onResume points it at
     * the current widget manager and registers it for battery changes, onPause unregisters it.
     */
    private BroadcastReceiver themeChangeReceiver;
    /**
     * Overlay view added to the window manager by disableNotificationBar and removed by
     * enableNotificationBar.
     */
    private StatusBarBlockerView notificationBarBlocker;
    /**
     * Registered in onCreate and unregistered in onDestroy, so unlike the resume-time receivers it
     * stays active while the activity is paused.
     */
    private BroadcastReceiver screenOnReceiver;
    private BroadcastReceiver screenOffReceiver;
    /**
     * Used only to change the music stream volume when a web view plugin is expanded.
     */
    private AudioManager mAudioManager;

    /**
     * Reference to the application preferences storage
     */
    private SharedPreferences mPreferences;

    /**
     * Set by ResumeTasksRunnable on the executor thread and cleared in onPause; while false,
     * onActivityResult only stores the result in pendingResult. Atomic because it is written and
     * read on different threads.
     */
    private AtomicBoolean pluginsInitialized = new AtomicBoolean(false);
    /**
     * Guard taken with compareAndSet so that only one ResumeTasksRunnable runs its initialization
     * body at a time.
     */
    private AtomicBoolean initializing = new AtomicBoolean(false);
    /**
     * Indicates whether the user performed search, so that we do not display the search box on each resume
     */
    private boolean pendingSearch = true;
    /**
     * Last known orientation
     */
    private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
    /**
     * Indicates whether the orientation has changed since the last known orientation state
     */
    private boolean orientationChanged = false;

    /**
     * Specifies if notification bar is disabled
     */
    private boolean notificationBarDisabled = false;
    /**
     * Should be true during sharing game score popup is visible
     */
    private boolean shareScreenDisplayed = false;

    /**
     * Flag indicated that the activity is requesting to close doing background work.
     */
    private boolean softPauseCloseStarters = false;

    /**
     * When true, the soft pause flags are reset after the next global layout.
     */
    private boolean softPauseFlag = true;

    /** Set when plugins have to be set again once the active slider collapses */
    private final AtomicBoolean needToSetPlugins = new AtomicBoolean(false);

    /**
     * Condition passed to screenHandler; onResume marks it satisfied and onPause clears it.
     */
    private final Condition screenOnFlag = new Condition(false);
    /**
     * Second condition passed to screenHandler; screenOnReceiver marks it satisfied when
     * ACTION_SCREEN_ON arrives.
     */
    private final Condition screenOffFlag = new Condition(false);

    /**
     * Session trigger built from a task and the two conditions above. The task attaches the music
     * notifier to the draw controller's widget manager on the calling thread, then queues
     * onShowTask.
     */
    private final SessionTrigger screenHandler = new SessionTrigger(new Runnable() {
        // Runs on QUEUE_EXECUTOR and is skipped once the activity is destroyed. It fires the
        // ScreenON notification trigger, turns back on the glowing icons and red dots that
        // setSliderPlugins hides during loading, and launches the ScreenON show strategy.
        private final Runnable onShowTask = new Runnable() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    notificationController.onTrigger(NotificationDAO.Trigger.ScreenON, false);
                    sliderPanel.showGlowingIcons(true);
                    sliderPanel.showRedDots(true);
                    launchShowStrategy(ShowStrategiesController.StrategyTrigger.ScreenON);
                }
            }
        };

        @Override
        public void run() {
            MusicPlayer.getInstance().getNotifier().attachWidgetManager(drawController.getWidgetManager());
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(onShowTask);
        }
    }, screenOnFlag, screenOffFlag);

    /**
     * Posted 500 ms after onResume when the carrier name is enabled and removed in onPause; the
     * resumed check also stops it if the activity paused before it ran.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (resumed) {
                finishLockerSession();
            }
        }
    };

    /**
     * Last value of the hide-status-bar preference that applyStatusBarHiding applied; comparing
     * against it means window flags and layout are touched only when the preference changed.
     */
    private boolean statusBarHidden = false;

    /** If a provisioning intent is received, set this flag to false */
    private boolean provisioningDone = true;

    // Temporary fix. Currently plugins are implementing entire Locker Activity
    private boolean fullScreenMode = false;

    /**
     * -1 while no dynamic theme game is running; dynamicThemeGameOn sets it at game start and
     * turns it into a play duration at game end.
     */
    private long gameStartTime = -1;
    /**
     * True between enterLandscapeForVideo and restorePortraitOrientation; while set,
     * onConfigurationChanged neither updates orientation state nor recreates the activity.
     */
    private boolean videoLandscape = false;

    /**
     * Top and bottom system window insets written by the insets listener in onCreate; the top
     * value shifts the ring location returned by getRingLocation.
     */
    private Rect insetsRect = new Rect(0, 0, 0, 0);

    /**
     * Bottom fake navigation bar or real navigation bar size
     */
    private int bottomInset = -1;

    /*
     * References to Dynamic Theme Background View
     */
    private View backgroundView = null;
    /**
     * Instance of the theme's wrapper class created by reflection in loadDynamicBackgroundView;
     * its optional clean() method is kept in cleanMethod, and both are cleared by
     * abandonCurrentDynamicTheme.
     */
    private Object backgroundWrap = null;
    private Method cleanMethod = null;
    // Last applied dynamic theme, or "old_style_background" (default).
    private String lastBackgroundName = "";

    /**
     * Serializes the slider panel setup in setSliderPlugins, which setPlugins runs from a non-UI
     * thread.
     */
    private final Object pluginLock = new Object();

    /**
     * Receiver for a gesture unlock broadcast, registered in onResume at priority -999. It
     * finishes the locker and sends the same intent again, marked so that this receiver ignores
     * its own copies.
     */
    private final BroadcastReceiver zteGestureReceiver = new BroadcastReceiver() {
        // UI-thread handler, so the finish and resend below happen on the main thread whatever
        // thread delivered the broadcast.
        private final Handler handler = ExecutorsController.INSTANCE.UI_THREAD;

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.printf(TAG, "onReceive - mZteGestureUnlock: intent=%s extras=%s",
                    intent, intent.getExtras());
            // intents that were already re-sent by us are ignored
            if (!intent.hasExtra("com.evririo.lockscreen.zgesture.handled")) {
                // The work is posted rather than done inline so finish() and the resends run on
                // the UI thread after onReceive returns.
                handler.post(new Runnable() {
                    private final Runnable resendTask = new Runnable() {
                        @Override
                        public void run() {
                            // put flag on the intent to prevent an infinite loop
                            // (checked above)
                            intent.putExtra("com.evririo.lockscreen.zgesture.handled", true);
                            sendBroadcast(intent);
                        }
                    };

                    @Override
                    public void run() {
                        // Finishes the locker first, then re-broadcasts the marked intent.
                        finish();
                        resendDelayed();
                    }

                    /**
                     * resend the intent now and again with delays
                     */
                    private void resendDelayed() {
                        // Resends only when uiHandler is set and the config flag is on; it sends
                        // once at once and again at 150 ms and 300 ms, three broadcasts in total.
                        if (uiHandler != null && AppUtils.isConfigFlagEnabled()) {
                            resendTask.run();

                            uiHandler.postDelayed(resendTask, 150);
                            uiHandler.postDelayed(resendTask, 300);
                        }
                    }
                });
            }
        }
    };

    /**
     * Debounces plugin reloads: each call cancels the pending task and posts it again 100 ms
     * later. For example, three calls 30 ms apart lead to one run, 100 ms after the last call.
     */
    public static void scheduleSetPlugins() {
        ExecutorsController.INSTANCE.UI_THREAD.removeCallbacks(setPluginsTask);
        ExecutorsController.INSTANCE.UI_THREAD.postDelayed(setPluginsTask, 100);
    }

    /**
     * Static and callable from any thread: the finish is moved onto the activity's UI thread and
     * skipped if the activity is already finishing.
     */
    static void finishCurrentActivity() {
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * Shorthand for setSoftPause with shallProcessStartIntent set to true.
     */
    public void softPause(boolean closeStarters) {
        setSoftPause(closeStarters, true);
    }

    /**
     * closeStarters goes to softPauseCloseStarters, which makes setPlugins skip, keeps onResume
     * from entering immersive mode and keeps onPause from pausing the draw controller.
     * shallProcessStartIntent goes to softPauseFlag; when it is true, the next onGlobalLayout
     * posts softPause(false), which clears closeStarters again.
     */
    public void setSoftPause(boolean closeStarters, boolean shallProcessStartIntent) {
        Logger.debug(TAG, "softPause() called with: closeStarters = [" + closeStarters + "]");
        softPauseCloseStarters = closeStarters;
        softPauseFlag = shallProcessStartIntent;
    }

    @Nullable
    @Override
    public CustomTabsSessionLauncher getListener() {
        return dynamicBackground;
    }

    @Override
    public void setListener(CustomTabsSessionLauncher listener) {
        this.dynamicBackground = listener;
    }

    @Override
    @TargetApi(21)
    public void onCreate(Bundle savedInstanceState) {
        // Marks the launcher-activity onCreate time for the Firebase performance start trace.
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.LockerActivity");
        final Span outerSpan = Application.debugTracer.startSpan(TAG, "onCreate");
        // Window features must be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Span innerSpan = Span.forName(TAG, "onCreate");
        final long start = System.nanoTime();
        getWindow().getDecorView();
        super.onCreate(savedInstanceState);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Sets provisioningDone from the first-run preference; it needs mPreferences, so it must
        // follow the line above.
        readFirstRunFlag();

        // While provisioning waits, super.finish is called directly, which skips this class's
        // finish override (launcher start, keyguard dismiss, theme cleanup). Every field after
        // mPreferences stays unset, so onStart, onResume, onPause, onNewIntent and onDestroy check
        // provisioningDone before using them.
        if (!provisioningDone) {
            Logger.info(TAG, "not launching because of provisioning");
            super.finish();
            return;
        }

        Logger.debug(TAG, "onCreate");
        pluginsController = PluginsController.getDefaultInstance();
        // Publishes this instance in StaticActivityState so static helpers such as getSliderPanel
        // and scheduleSetPlugins reach it.
        setActivity(this);
        intentInterceptor = Application.getInstance().getService(KeyguardIntentHandler.class);
        mPreferences.edit().remove("reporting_flags").apply();

        // ACTIVE needs nothing; SUSPENDED and PASSIVE cancel the delayed activation and switch to
        // ACTIVE; DISABLED either asks the user first, when showEnableConfirmation is set, or
        // switches to ACTIVE at once. Any other mode throws AssertionError.
        switch (Application.getInstance().getActivationMode()) {
            case ACTIVE:
                break;
            case SUSPENDED:
            case PASSIVE:
                activateFromSuspended();
                break;
            case DISABLED:
                if (Application.getInstance().getSettings().settingsCache.showEnableConfirmation.get()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(getString(R.string.dialog_confirm_enable_start_title)).setCancelable(false)
                            .setPositiveButton(R.string.dialog_confirm_enable_positive,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Guards against the application instance being gone
                                            // by the time the user taps the button.
                                            if (Application.getInstance() != null) {
                                                Application.getInstance().setLockerEnabled(ActivationMode.ACTIVE,
                                                        Application.From.AUTO, false);
                                            }
                                            dialog.cancel();
                                        }
                                    }).setNegativeButton(R.string.dialog_confirm_enable_negetive,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            finish();
                                            // Declining finishes the activity and then ends the
                                            // whole process.
                                            System.exit(0);
                                        }
                                    });
                    AppUtils.showDialogSafe(builder);
                    break;
                }
                // Without the confirmation setting the locker is enabled right away; this path
                // passes true as the last argument where the dialog path passes false.
                Application.getInstance().setLockerEnabled(ActivationMode.ACTIVE, Application.From.AUTO, true);
                break;
            default:
                throw new AssertionError();
        }

        uiHandler = ExecutorsController.INSTANCE.UI_THREAD;
        // The layout must be inflated before the findViewById calls below and before
        // attachDrawController reads surfaceView.
        setContentView(R.layout.main);
        initDemoDecorator();
        // Created before attachDrawController, which returns early without setting drawController
        // when viewController is null.
        viewController = new MissedEventsManager(getApplicationContext(), this);
        fullLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        backgroundContainer = (RelativeLayout) findViewById(R.id.background_container);
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        final int sdkInt = Build.VERSION.SDK_INT;
        // On API 11 to 17 the surface view is drawn in a software layer instead of a hardware one.
        if (sdkInt >= 11 && sdkInt < 18) {
            surfaceView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // When the overlay dialog shows, the dimmer is attached to the dialog's window as well;
        // the dimmer is read at show time and may be null.
        final DialogWindowHost overlayDialog = OverlayDialog.create2(this);
        overlayDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                ScreenDimmer screenDimmer = LockerActivity.this.dimmer;
                if (screenDimmer != null) {
                    screenDimmer.attachWindow(overlayDialog.getWindow());
                }
            }
        });

        // The sliding menu is configured with sliding disabled; the behind offset uses a separate
        // dimension on tablets in landscape.
        slidingMenu = new SlidingMenu(getApplicationContext());
        slidingMenu.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        slidingMenu.setMode(1);
        slidingMenu.setTouchModeAbove(0);
        slidingMenu.setTouchModeBehind(0);
        slidingMenu.setTouchmodeMarginThresholdResId(R.dimen.sm_touchmode_margin_threshold);
        slidingMenu.setCloseMenuOffsetResId(R.dimen.sm_close_menu_offset);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.slider_panel_shadow);
        slidingMenu.setSlidingEnabled(false);
        if (DeviceInfo.isTabletInLandscape(this)) {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_tablets_landscape_offset);
        } else {
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
        }
        slidingMenu.setFadeDegree(0.35F);
        slidingMenu.setBehindScrollScale(0.0F);
        // Order matters: attach to the activity, inflate the menu frame, then
        // attachDrawController, which sets sliderPanel and drawController that the rest of
        // onCreate uses.
        slidingMenu.attachToActivity(this, 1);
        slidingMenu.setMenu(R.layout.menu_frame);
        attachDrawController(slidingMenu);

        // Gets the slider panel that attachDrawController just assigned.
        pluginLayoutController = new PluginStateManager(this, mPreferences, sliderPanel);
        menuFragment = new SlidingMenuFragment();
        slidingMenu.setOnOpenedListener(menuFragment);
        slidingMenu.setOnOpenListener(menuFragment);
        // The dimmer stays off until the menu closes or a slider collapses, where it is turned on
        // again.
        dimmer.setEnabled(false);
        // Puts the menu fragment into the menu_frame container that setMenu inflated.
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, menuFragment).commit();
        // After the menu closes, the dimmer is re-enabled and told about user activity, and focus
        // goes back to the surface view so key events reach the lock screen.
        slidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            @Override
            public void onClosed() {
                dimmer.setEnabled(true);
                dimmer.onUserActivity();
                surfaceView.setFocusable(true);
                surfaceView.setFocusableInTouchMode(true);
                surfaceView.requestFocus();
                menuFragment.onMenuClosed();
            }
        });

        themeManager = Application.getInstance().getThemeManager();
        themeManager.addThemeListener(this);
        // First time-tick receiver bound to the widget manager; onResume replaces it with a fresh
        // one each time.
        StaticActivityState.webViewReceiver = new TimeTickReceiver(drawController.getWidgetManager());
        themeChangeReceiver = new BatteryWidgetReceiver(this);
        // Raises the priority of the thread running onCreate to the maximum.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        immersiveMode = SystemUiImmersiveMode.createImmersiveMode(getWindow().getDecorView(), getWindow());
        // The insets listener is installed only where immersive mode is supported.
        if (SystemUiImmersiveMode.isImmersiveSupported()) {
            View.OnApplyWindowInsetsListener insetsListener = new View.OnApplyWindowInsetsListener() {
                @Override
                public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                    // Pushes the surface view below the top system inset through its topMargin and
                    // stores both insets. requestLayout runs only when the margin changed, so a
                    // status bar of 72 px moves the margin from 0 to 72 once and later passes with
                    // 72 do not relayout again.
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    int oldTopMargin = layoutParams.topMargin;
                    layoutParams.topMargin = insets.getSystemWindowInsetTop();
                    insetsRect.top = insets.getSystemWindowInsetTop();
                    insetsRect.bottom = insets.getSystemWindowInsetBottom();
                    if (oldTopMargin != layoutParams.topMargin) {
                        v.requestLayout();
                    }
                    // remember the first known bottom inset
                    if (bottomInset < 0) {
                        // Only the first bottom inset is kept; later passes do not change
                        // bottomInset.
                        bottomInset = insetsRect.bottom;
                    }
                    return insets;
                }
            };
            surfaceView.setOnApplyWindowInsetsListener(insetsListener);
        }

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Expanding a slider hides the overlay, turns the dimmer off and leaves immersive mode;
        // collapsing does the reverse and also runs a setPlugins that was deferred while the
        // slider was open.
        sliderPanel.setPanelListener(new SliderChildListener() {
            @Override
            public void onExpand(SliderChild slider) {
                drawController.setOverlayVisible(false);
                drawController.updateOverlayFor(slider);
                dimmer.setEnabled(false);
                slider.getPlugin().onExpand(slider);
                immersiveMode.disableImmersiveMode();
            }

            @Override
            public void onCollapse(SliderChild slider) {
                SharedPreferences defaultSharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Per-plugin preference key, for example "GlowingData_abc" for plugin id "abc";
                // the glow interval is consumed only when that key exists.
                String glowingKey = "GlowingData_" + slider.getPlugin().getPluginId();
                if (defaultSharedPreferences.contains(glowingKey)) {
                    GlowTimer.consumeGlowInterval(defaultSharedPreferences, glowingKey);
                }
                PanelChild activeChild = drawController.getOverlayContainer().getCurrentPanel();
                // When the overlay shows the panel with id 0 and the activity is resumed, panel 0
                // is selected again.
                if (activeChild != null && activeChild.getId() == 0 && !isPaused()) {
                    drawController.getOverlayContainer().selectPanel(0, true);
                }
                dimmer.setEnabled(true);
                slider.getPlugin().onCollapse(slider);
                drawController.setOverlayVisible(true);
                backgroundContainer.setVisibility(View.VISIBLE);
                immersiveMode.enableImmersiveMode();
                // needToSetPlugins was set by setPlugins while this slider was active; the
                // deferred reload runs now that it has closed.
                if (needToSetPlugins.get()) {
                    Logger.debug(TAG, "onCollapse() needToSetPluginsOnCollapse - triggered");
                    setPlugins();
                }
            }

            @Override
            public void onStartDrag(SliderChild slider) {
                drawController.setOverlayVisible(false);
            }
        });

        unlockButtonController = new UnlockButtonController(getApplicationContext());
        eventTracker = new HighScoreClient(this);
        // The notification controller is bound to the notification drawer child, and the music
        // widget listens through it.
        notificationController = new NotificationController(this, drawController);
        NotificationSliderChild notificationDrawer =
                (NotificationSliderChild) drawController.findChildById(R.id.notification_drawer);
        notificationController.setHost(notificationDrawer);
        drawController.getWidgetManager().setMusicWidgetListener(notificationController.getMusicWidgetListener());
        showStrategiesController = new ShowStrategiesController(this);

        // On ACTION_SCREEN_ON this marks screenOffFlag satisfied; that flag is one of the two
        // conditions given to screenHandler.
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                screenOffFlag.setSatisfied(true);
            }
        };
        SafeReceiverRegistry.getInstance().registerReceiverSafely(this,
                new IntentFilter(Intent.ACTION_SCREEN_ON), screenOnReceiver);

        // On screen off the notification trigger runs on QUEUE_EXECUTOR; the null check covers a
        // task that runs after destroy has begun.
        screenOffReceiver = new BroadcastReceiver() {
            private final Runnable screenOffTask = new Runnable() {
                @Override
                public void run() {
                    if (notificationController != null) {
                        notificationController.onTrigger(NotificationDAO.Trigger.ScreenON, true);
                    }
                }
            };

            @Override
            public void onReceive(Context context, Intent intent) {
                ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(screenOffTask);
            }
        };
        SafeReceiverRegistry.getInstance().registerReceiverSafely(this,
                new IntentFilter(Intent.ACTION_SCREEN_OFF), screenOffReceiver);

        final Window window = getWindow();
        // Clearing translucent status and drawing system bar backgrounds is what lets
        // setStatusBarColor in onResume take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        updateLanguageSettings();
        registerPluginsActivity();

        // The loading flag is updated unless the launch intent sets ignore_let_start; a missing
        // intent also updates it.
        if (getIntent() != null) {
            if (!getIntent().getBooleanExtra("ignore_let_start", false)) {
                updateLoadingFlag();
            }
        } else {
            updateLoadingFlag();
        }

        // finish() consumes this flag to decide, once per creation, whether to start the launcher.
        ScreenBroadCastReciever.setInitialFlag(true);
        innerSpan.done();
        outerSpan.done();
        // Logs onCreate time in microseconds, measured from the nanoTime taken near the start.
        Logger.debug(TAG, String.format(Locale.US, "onCreate execTime=%d microsec",
                TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start)));
    }

    /**
     * Launches the show strategy found for the given trigger, unless one is already pending
     */
    private void launchShowStrategy(ShowStrategiesController.StrategyTrigger trigger) {
        // A strategy is looked up only when none is pending; a pending one from an earlier trigger
        // is kept and posted again. setNow only records which case applied, for the log.
        boolean setNow = false;
        if (activityShowStrategy == null) {
            activityShowStrategy = showStrategiesController.findStrategy(trigger);
            setNow = true;
        }
        Logger.printf(TAG, "setActivityShowStrategy: trigger=%s activityShowStrategy=%s setNow=%b", trigger,
                activityShowStrategy, setNow);

        //delay is temporary to ensure everything is ready to start the activity
        if (activityShowStrategy != null) {
            // The launch runs 300 ms later and only if the screen is interactive, the activity is
            // resumed and not destroyed. Only then is the strategy cleared, so one skipped because
            // the screen went off stays pending for the next trigger, such as ScreenON after
            // AppResumed.
            getUiHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reads the field at run time, so a strategy already used by an earlier posted
                    // run is not started twice.
                    PromotionStrategy promotionStrategy = activityShowStrategy;
                    if (promotionStrategy != null) {
                        Logger.printf(TAG, "launchActiveStrategy: current=%s", promotionStrategy);
                        if (AppUtils.isScreenInteractive() && !isPaused() && !isDestroyed()) {
                            promotionStrategy.promptFirstInstall(LockerActivity.this);
                            activityShowStrategy = null;
                        }
                    }
                }
            }, 300);
        }
    }

    /**
     * Copies true into is_need_to_display_loading only while is_need_to_show_lets_start is true
     * (default true); when that is false this does nothing and does not clear the loading flag.
     */
    private void updateLoadingFlag() {
        final boolean showLetsStart = mPreferences.getBoolean("is_need_to_show_lets_start", true);
        if (showLetsStart) {
            mPreferences.edit().putBoolean("is_need_to_display_loading", showLetsStart).apply();
        }
    }

    /**
     * Cancels the scheduled delayed activation before switching to ACTIVE, so it does not fire
     * again later.
     */
    private void activateFromSuspended() {
        DelayedActivationBroadcastReceiver.cancelDelayedActivation(getContext());
        Application.getInstance().setLockerEnabled(ActivationMode.ACTIVE, Application.From.SUSPENDED_MODE, true);
    }

    /**
     * Gives every plugin this activity through registerActivity; called in onCreate and again on
     * each setPlugins run.
     */
    private void registerPluginsActivity() {
        if (pluginsController != null) {
            final Span span = Span.getNullSpan();
            for (ILockScreenPlugin plugin : pluginsController.getPluginList()) {
                plugin.registerActivity(this);
            }
            span.done();
        }
    }

    private void updateLanguageSettings() {
        // Reads the saved language; when one is set it is applied and the menu's theme list
        // refreshed so its labels follow it.
        final String currentLangugae = LocaleState.getCurrentLocaleState(Application.getInstance(),
                PreferenceManager.getDefaultSharedPreferences(this))
                .getCurrentLangugae(Application.getInstance(), PreferenceManager.getDefaultSharedPreferences(this));
        if (currentLangugae != null) {
            Logger.debug(TAG, "updateLanguageSettings() - setLanguage: " + currentLangugae);
            LocaleManager.setLanguage(currentLangugae);
            updateThemeList();
        }
    }

    /**
     * @return the current dynamic background view, or null when it has to be (re)loaded or the
     * default background is used
     */
    private View obtainBackgroundView() {
        // Returns the cached view when the background selection is unchanged. Otherwise it drops
        // the current dynamic theme and, for a dynamic name, either reapplies an installed theme
        // or starts DynamicThemeLoadTask; in both cases it returns null and the new view arrives
        // later through loadDynamicBackgroundView.
        View view;
        if (!checkBackgroundChanged()) {
            view = backgroundView;
        } else {
            abandonCurrentDynamicTheme();
            // The default name means the static image, so nothing is loaded.
            if (dynamicThemeName != null && !dynamicThemeName.equals("old_style_background")) {
                final Theme2 theme = themeManager.getCurrentTheme();
                // A server theme whose current theme is not file backed cannot be loaded from
                // files; an installed theme is reapplied, and dynamicThemeName becomes its package
                // when valid, or the default otherwise.
                if (ThemeManager.isServerTheme(dynamicThemeName) && !(theme instanceof FileBackedServerTheme)) {
                    if (theme instanceof InstalledTheme) {
                        String packageName = ((InstalledTheme) theme).getPackageName();
                        themeManager.applyTheme(packageName, this, false);
                        if (ThemeManager.isValidPackage(packageName)) {
                            dynamicThemeName = packageName;
                        } else {
                            dynamicThemeName = "old_style_background";
                        }
                    }
                    backgroundView = null;
                    return null;
                }
                // A task already loading the same package is left running instead of starting a
                // duplicate.
                if (themeLoadTask == null || !dynamicThemeName.equals(themeLoadTask.packageName)) {
                    themeLoadTask = new DynamicThemeLoadTask(this, themeManager.getCurrentTheme(), dynamicThemeName);
                    // Runs the task through ExecutorsController with an empty parameter array.
                    ExecutorsController.INSTANCE.executeTask(themeLoadTask, new Void[0]);
                }
            }
            backgroundView = null;
            view = null;
        }
        return view;
    }

    private void loadDynamicBackgroundView(ClassLoader classLoader, ResourceResolverInterface resourceResolver,
            String packageName) {
        // Set by the catch branch that matches, then used as the upgrade target in the error
        // dialog.
        Intent failureIntent;
        try {
            // The wrapper class name is built from the package, so package "a.b" loads
            // "a.b.xpb.CustomViewWrap".
            final Class<?> wrapClass = classLoader.loadClass(packageName + ".xpb.CustomViewWrap");
            // fails with NoSuchMethodException for unsupported dynamic themes
            wrapClass.getMethod("isFrameworkVersionSupported", int.class);
            // Prefers the constructor that takes a resource resolver, passing a new
            // ResourceResolver for the package when none was given; wrappers without it get the
            // two-argument constructor.
            try {
                backgroundWrap = wrapClass
                        .getConstructor(Context.class, LockScreenDelegate.class, ResourceResolverInterface.class)
                        .newInstance(this, this,
                                resourceResolver == null ? new ResourceResolver(this, packageName) : resourceResolver);
            } catch (NoSuchMethodException e) {
                backgroundWrap = wrapClass.getConstructor(Context.class, LockScreenDelegate.class)
                        .newInstance(this, this);
            }
            // The wrapper's getView() result becomes the background; clean() is optional and only
            // looked up.
            backgroundView = (View) wrapClass.getMethod("getView").invoke(backgroundWrap);
            try {
                cleanMethod = wrapClass.getMethod("clean");
            } catch (NoSuchMethodException e) {
                // optional method
            }
            // Renderable children are resumed at once when the locker is visible, since onResume
            // may have passed its resume call before this load finished.
            setBackgroundView(backgroundView);
            if (StaticActivityState.lockerVisible) {
                resumeDynamicBackgroundViews();
            }
            return;
        } catch (InstantiationException e) {
            Logger.info(TAG, e.getMessage(), e);
            // Instantiation failure leads to the generic incompatible intent.
            failureIntent = getIntentOnStartIncompatible(false);
        } catch (InvocationTargetException e) {
            Logger.debug(TAG, "obtainBackgroundView() - InvocationTargetException case.");
            boolean abstractMethodError;
            // An AbstractMethodError as the cause selects the incompatible intent built with the
            // theme package.
            if (e.getCause() != null && e.getCause() instanceof AbstractMethodError) {
                Logger.debug(TAG, "obtainBackgroundView() - AbstractMethodError is the cause!");
                abstractMethodError = true;
            } else {
                abstractMethodError = false;
            }
            Logger.info(TAG, e.getMessage(), e);
            failureIntent = getIntentOnStartIncompatible(abstractMethodError);
        } catch (ClassNotFoundException | IllegalAccessException | IllegalArgumentException
                | NoSuchMethodException e) {
            Logger.info(TAG, e.getMessage(), e);
            // A missing class or method leads to the store intent for the theme package itself.
            failureIntent = getThemeMarketIntent(dynamicThemeName);
        }

        // After any failure both names point to the default background.
        lastBackgroundName = "old_style_background";
        dynamicThemeName = "old_style_background";
        // A null intent from the chosen branch falls back to the generic incompatible intent.
        final Intent upgradeIntent = failureIntent == null ? getIntentOnStartIncompatible(false) : failureIntent;
        final Theme2 theme = themeManager.getCurrentTheme();
        // Positive opens the upgrade intent, negative only dismisses the dialog.
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        dialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        getContext().startActivity(upgradeIntent);
                        break;
                    default:
                        break;
                }
            }
        };
        try {
            // The error dialog names the app and the theme; BadTokenException is caught when the
            // window can no longer show a dialog.
            new AbstractLimitedDisplayDialog(this, clickListener) {
                @Override
                protected void initContent() {
                    final Context context = LockerActivity.this;
                    final String appName = context.getString(R.string.application_name);
                    final String themeName = theme.getName();
                    setTitle(context.getString(R.string.theme_loading_error_title, appName, themeName));
                    setMessage(context.getString(R.string.theme_loading_error_msg, appName, themeName));
                    setButton(DialogInterface.BUTTON_POSITIVE,
                            context.getString(R.string.upgrade_suggestion_upgrade_button), this.clickListener);
                    setButton(DialogInterface.BUTTON_NEGATIVE,
                            context.getString(R.string.upgrade_suggestion_no_button), this.clickListener);
                }
            }.show();
        } catch (WindowManager.BadTokenException e) {
            Logger.debug(TAG, "BadTokenException in AbstractLimitedDisplayDialog");
        }
        // Stores an error record with the current theme id, a true flag and the current time.
        new ThemeErrorRecord(themeManager.getCurrentThemeId(), true, System.currentTimeMillis()).store(this);
    }

    /**
     * Applies the app's own package as the theme and returns to the static background;
     * backgroundView is cleared so the next update shows the image.
     */
    private void resetToDefaultBackground() {
        themeManager.applyTheme("com.evririo.lockscreen", Application.getInstance(), false);
        dynamicThemeName = "old_style_background";
        backgroundView = null;
    }

    private void abandonCurrentDynamicTheme() {
        // Detaching and calling clean() happens only when both the wrapper and its clean method
        // exist; otherwise the view reference is just dropped.
        if (backgroundView != null) {
            if (cleanMethod != null && backgroundWrap != null) {
                backgroundContainer.removeView(backgroundView);
                // Restores the cached drawable on the main layout, if one is stored, once the
                // dynamic view is gone.
                if (StaticActivityState.cachedBackground != null) {
                    ViewCompat.setBackground(getMainLayout(), StaticActivityState.cachedBackground);
                }
                try {
                    cleanMethod.invoke(backgroundWrap);
                } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                    Logger.info(TAG, "abandonCurrentDynamicTheme", e);
                }
                backgroundWrap = null;
                cleanMethod = null;
                // Generic callbacks were registered by the dynamic theme through
                // setGenericCallback, so they are cleared with it.
                eventTracker.clearGenericCallbacks();
            }
            backgroundView = null;
        }
    }

    private Intent getThemeMarketIntent(String packageName) {
        // Store intent for the given package, built by AppUtils with the forced flag set.
        return AppUtils.getForcedMarketIntent(this, packageName, true);
    }

    private Intent getIntentOnStartIncompatible(boolean useThemePackage) {
        Intent intent;
        // A saved version name is used as a URI for ACTION_VIEW in a new task; otherwise a store
        // intent for this app, or for the dynamic theme package when useThemePackage is set and
        // the name is not empty.
        if (!TextUtils.isEmpty(VersionChecker.getSavedVersionName())) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(VersionChecker.getSavedVersionName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            String appName = getContext().getPackageName();
            if (useThemePackage && !TextUtils.isEmpty(dynamicThemeName)) {
                Logger.debug(TAG, "getIntentOnStartIncompatible() - changing appName to: " + dynamicThemeName);
                appName = dynamicThemeName;
            }
            intent = AppUtils.getForcedMarketIntent(getContext(), appName, true);
        }
        return intent;
    }

    public void removeDynamicBackground() {
        Logger.debug(TAG, "removeDynamicBackground() - start..");
        // Clearing lastBackgroundName makes the next checkBackgroundChanged count the default
        // background as a change, so the dynamic view is torn down on the next update.
        lastBackgroundName = "";
        themeManager.setDynamicThemeName("old_style_background");
        themeManager.setBackgroundName("old_style_background");
        themeToNormalScreenMode();
    }

    public void resetLastBackgroundName() {
        // Forces the next checkBackgroundChanged to report a change and reload the background.
        lastBackgroundName = "";
    }

    /**
     * @return true if the background selected in the theme manager differs from the last applied one
     */
    private boolean checkBackgroundChanged() {
        // Reports a change only when the theme manager's name differs from the last one and is
        // either the default or an available dynamic theme. Example: last "" and manager
        // "old_style_background" gives true and sets both names to the default; an unavailable
        // theme gives false and leaves the names unchanged.
        boolean changed = false;
        final String backgroundName = themeManager.getBackgroundName();
        if (!lastBackgroundName.equals(backgroundName)) {
            if (backgroundName.equals("old_style_background")) {
                lastBackgroundName = "old_style_background";
                dynamicThemeName = "old_style_background";
                changed = true;
            } else if (themeManager.isDynamicThemeAvailable(backgroundName)) {
                lastBackgroundName = backgroundName;
                dynamicThemeName = backgroundName;
                changed = true;
            }
        }
        return changed;
    }

    /**
     * check for dismissing locker if a provisioning intent is received
     */
    private void readFirstRunFlag() {
        final SharedPreferences preferences = mPreferences;
        // Only the first run consults ProvisionHandler; the flag is then saved as false, so later
        // runs treat provisioning as done. A WAIT result sets provisioningDone to false.
        if (preferences.getBoolean("locker_activity_first_run", true)) {
            provisioningDone = ProvisionHandler.create(getContext()).getLaunchResult() != ProvisionHandler.Result.WAIT;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("locker_activity_first_run", false);
            editor.apply();
        } else {
            provisioningDone = true;
        }
    }

    @Override
    public void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.LockerActivity");

        // Even when provisioning stops the launch, super.onStart must still be called, as Activity
        // requires it.
        if (!provisioningDone) {
            Logger.info(TAG, "not launching because of provisioning");
            super.onStart();
            return;
        }
        final Span outerSpan = Application.debugTracer.startSpan(TAG, "onStart");
        final Span innerSpan = Span.forName(TAG, "onStart");
        // Status bar hiding is applied before the theme manager handles the intent and refreshes.
        applyStatusBarHiding();
        themeManager.handleIntent(getIntent(), getApplicationContext());
        themeManager.refresh();
        analytics = GA.getInstance(getApplicationContext());

        // Paired with disconnect() in onStop.
        LocationProvider.getInstance().connect();
        super.onStart();
        innerSpan.done();
        outerSpan.done();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedInstanceState.getString(PLUGIN_NAME_ON_ORIENTATION_KEY);
        savedInstanceState.getInt(PLUGIN_SCREEN_ON_ORIENTATION_KEY);
    }

    private void applyStatusBarHiding() {
        // Toggles FLAG_FULLSCREEN only when the preference differs from the last applied value,
        // then asks the decor view to lay out again.
        final boolean isStatusBarHidden = mPreferences.getBoolean(getString(R.string.setting_hide_status_bar), false);
        if (statusBarHidden != isStatusBarHidden) {
            statusBarHidden = isStatusBarHidden;
            final Window rootWindow = getWindow();
            if (statusBarHidden) {
                rootWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                rootWindow.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            rootWindow.getDecorView().requestLayout();
        }
    }

    public boolean isStatusBarHidden() {
        return statusBarHidden;
    }

    public void setSliderPlugins(PluginListAdapter adapter) {
        // Returns early when the slider panel is not set.
        final SliderPanel panel = this.sliderPanel;
        if (panel == null) {
            return;
        }

        // Under pluginLock the adapter is installed and the panel shown; glowing icons and red
        // dots are hidden while plugins load, and screenHandler's show task turns them on again.
        synchronized (pluginLock) {
            panel.setupLayoutUpdates(adapter);
            panel.setVisible(true);

            // don't show glowing icons during Plugins load
            panel.showGlowingIcons(false);
            panel.showRedDots(false);
            panel.scheduleIconChanges();

            final DrawController controller = this.drawController;
            if (controller != null) {
                ((NotificationSliderChild) controller.findChildById(R.id.notification_drawer)).relayout();
            }
        }
        // refreshSliderPanel is static and acts on the current instance, which normally is this
        // one.
        refreshSliderPanel();
        refreshPluginLayout();

        // A start from the music notification opens the music player plugin once; the extra is
        // then set to false so a later reload does not open it again.
        if (getIntent().getBooleanExtra("start_from_notification", false)) {
            openPlugin(pluginsController.getPluginByKey("com.evririo.lockscreen.plugins.musicPlayer").getPluginId());
            getIntent().putExtra("start_from_notification", false);
        }
    }

    public void setPlugins() {
        final boolean isShowing = isShowing();
        // Skips while a soft pause is closing starters or the locker is not visible.
        if (softPauseCloseStarters || !isShowing) {
            Logger.printf(TAG, "setPlugins - skipping: softPause=%s isShowing=%s",
                    softPauseCloseStarters, isShowing);
            return;
        }
        final SliderPanel panel = sliderPanel;
        // With no panel or no expanded child the plugins are rebuilt now on a non-UI thread;
        // otherwise needToSetPlugins defers the rebuild until onCollapse.
        if (panel == null || !panel.isActive()) {
            final Runnable setPluginsRunnable = new Runnable() {

                @Override
                public void run() {
                    // Cleared first, so a request that comes in while this run is in progress can
                    // set it again.
                    needToSetPlugins.set(false);
                    // Nothing is rebuilt while a theme is in full screen mode.
                    if (isFullScreenMode() || pluginsController == null) {
                        return;
                    }
                    final Span span = Span.forName(TAG, "setPlugins");
                    if (panel != null) {
                        // The panel is hidden during the rebuild; setSliderPlugins makes it
                        // visible again.
                        panel.setVisible(false);
                    }

                    final PluginListAdapter adapter = new PluginListAdapter(surfaceView);
                    final List<ILockScreenPlugin> list = pluginsController == null ?
                            null : pluginsController.getPluginList();

                    registerPluginsActivity();
                    if (list != null) {
                        for (final ILockScreenPlugin plugin : list) {
                            adapter.addPlugin(plugin);

                            // orientationChanged comes from updateOrientationState; each plugin is
                            // told the new orientation, and an exception from one plugin is logged
                            // without stopping the loop.
                            if (orientationChanged) {
                                try {
                                    plugin.screenOrienationChange(lastOrientation);
                                } catch (final Exception ex) {
                                    Logger.warning(TAG, "unexpected error", ex);
                                }
                            }
                        }
                    }

                    // Reset after the loop so each orientation change is passed to plugins once.
                    orientationChanged = false;
                    adapter.onResume(LockerActivity.this);
                    setSliderPlugins(adapter);
                    // Each web view plugin preloads through a post to the UI thread, because
                    // WebView work must happen on that thread.
                    preloadWebViews();
                    if (notificationController != null) {
                        notificationController.reloadNotifications();
                    }
                    span.done();
                }

            };
            ExecutorsController.INSTANCE.runOnNonUiThread(setPluginsRunnable);

        } else {
            Logger.debug(TAG, "needToSetPluginsOnCollapse - set");
            needToSetPlugins.set(true);
        }
    }

    private void preloadWebViews() {
        // Returns early when pluginsController is not set.
        if (pluginsController == null) {
            return;
        }
        for (final ILockScreenPlugin plugin : pluginsController.getPluginList()) {
            if (plugin instanceof WebViewPlugin) {
                final WebViewPlugin webView = (WebViewPlugin) plugin;
                ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        webView.preloadWebView();
                    }

                });
            }
        }
    }

    private void attachDrawController(SlidingMenu menu) {
        // surface view should be created in layout file
        if ((null == surfaceView) || (null == viewController)) {
            return;
        }

        // The draw controller comes from the surface view, and the slider panel from the draw
        // controller.
        drawController = surfaceView.getDrawController();
        sliderPanel = drawController.getSliderPanel();
        pluginViewController = new PanelFactory(LockerActivity.this,
                getApplicationContext(), drawController);

        // Builds the panel_drawers group; the widget manager follows its opacity, and it is shown
        // without animation.
        OpacityGroup panelDrawers = (OpacityGroup) pluginViewController.createPanel(
                R.id.panel_drawers, null, 0);
        panelDrawers.addOpacityListener(drawController.getWidgetManager());
        drawController.showChild(panelDrawers, false);

        // Gives the draw controller the sliding menu.
        drawController.setSlidingMenu(menu);
    }

    @Override
    public void onStop() {
        Span span = Span.forName(TAG, "onStop");

        Logger.debug(TAG, "LockerActivity.onStop()");
        Logger.debug(TAG, "onStop");
        // Passes this activity to analytics.onActivityAttached.
        analytics.onActivityAttached(this);

        // Forwards onStop to every plugin.
        for (final PluginLifecycle plugin : pluginsController.getPluginList()) {
            plugin.onStop();
        }

        LocationProvider.getInstance().disconnect();

        // On a device without a secure lock, fingerprint listening stops here; onResume turns it
        // back on with updateListening(true).
        LockSecurityManager securityManager = Application.getInstance().getSecurityManager();
        if (securityManager != null && !DeviceLockState.isDeviceSecure()) {
            securityManager.updateListening(false);
        }

        // Above API 25 the next alarm is scheduled with true here, while onResume passes false.
        if (Build.VERSION.SDK_INT > 25) {
            OreoSystemEventsReceiver.scheduleNextAlarm(Application.getInstance(), true);
        }
        super.onStop();
        span.done();
    }

    @Override
    protected void onDestroy() {
        Span span = Span.forName(TAG, "onDestroy");

        final SafeReceiverRegistry registry = SafeReceiverRegistry.getInstance();
        // These steps run before the provisioning check because onDestroy also follows an onCreate
        // that stopped early; the null checks cover fields that stayed unset then.
        registry.unregisterReceiverSafely(this, screenOffReceiver);
        registry.unregisterReceiverSafely(this, screenOnReceiver);

        if (notificationController != null) {
            notificationController.destroy();
        }

        if (sliderPanel != null) {
            sliderPanel.setPanelListener(null);
        }

        // A launch stopped by provisioning never built the rest, so destruction ends here.
        if (!provisioningDone) {
            super.onDestroy();
            span.done();
            return;
        }

        abandonCurrentDynamicTheme();
        Logger.debug(TAG, "onDestroy");

        // Unregisters the gesture receiver registered in onResume.
        registry.unregisterReceiverSafely(this, zteGestureReceiver);

        themeManager.release();

        // Forwards onDestroy to every plugin, passing this activity.
        for (ILockScreenPlugin plugin : pluginsController.getPluginList()) {
            plugin.onDestroy(this);
        }

        // memory leak
        eventTracker = null;

        // Clears the static reference only if it still points to this instance; a newer instance
        // that registered itself in its own onCreate stays current.
        updateActivity(this, null);

        // Sometimes the View keeps LockerActivity from being garbage collected. Release this link.
        setContentView(new View(this));

        ((ViewGroup) getWindow().getDecorView()).removeAllViews();

        //memory leak
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // Removes every fragment; commitAllowingStateLoss is used because state may already have
        // been saved, and a plain commit would then throw IllegalStateException.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();

        // Fields are nulled 1.5 s after destroy, so runnables posted before that still see them;
        // any that run later find them null.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                nullifyFields();
            }
        }, 1500); // 1.5 seconds

        // Unregisters this activity from the application's event bus.
        Application.getInstance().getService(EventBusHolder.class).getBus().unregister(this);

        super.onDestroy();
        span.done();
    }

    /**
     * <code>nullifyFields()</code> is a workaround to reduce {@link LockerActivity}'s
     * memory leaks: all non-final object fields are set to null.
     */
    private void nullifyFields() {
        // getDeclaredFields covers only this class's own fields; the loop skips primitives and
        // final fields, so the final receivers, conditions and locks keep their values.
        Field[] fields = LockerActivity.class.getDeclaredFields();

        for (Field field : fields) {

            if (!field.getType().isPrimitive()) {

                if (Modifier.isFinal(field.getModifiers())) {
                    continue;
                }

                try {
                    // Access to this class's own private fields is allowed from inside the class,
                    // so no setAccessible call is made.
                    field.set(this, null);
                } catch (IllegalAccessException | IllegalArgumentException e) {
                    Logger.info(TAG, "nullifyFields - reflection problem", e);
                }
            }
        }
    }

    @Override
    public void enterVideoLandscapeMode(View videoView) {
        // Switches orientation first, then swaps the video view in as the content.
        enterLandscapeForVideo();
        swapContentView(videoView);
    }

    /**
     * enter landscape mode
     */
    public void enterLandscapeForVideo() {
        // Sets videoLandscape and clears the skip flag. From a non-landscape orientation it
        // requests landscape; when already in landscape or reverse landscape it requests the value
        // 14 instead.
        videoLandscape = true;
        skipOrientationRecreate = false;

        final int orientation = com.evririo.lockscreen.mznotifications.ScreenOrientationHelper.getScreenOrientation(this);
        Logger.debug(TAG, "enterVideoLandscapeMode() - start..");
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && orientation != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(14);
        }
    }

    @Override
    public void exitVideoLandscapeMode() {
        // Does nothing unless video mode was entered.
        if (videoLandscape) {
            restorePortraitOrientation();
            swapContentView(null);
        }
    }

    /**
     * restore portrait orientation
     */
    public void restorePortraitOrientation() {
        // Sets the skip flag so the configuration change caused by going back to portrait does not
        // recreate the activity.
        videoLandscape = false;
        skipOrientationRecreate = true;

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Outside video mode the orientation state is updated, and a recreate is posted unless the
        // skip flag is set; the flag covers only one change. Example: after exitVideoLandscapeMode
        // the portrait change updates state without recreating, and the next rotation recreates.
        super.onConfigurationChanged(newConfig);
        if (!videoLandscape && isOrientationDifferent()) {
            updateOrientationState();
        }

        if (!videoLandscape && !skipOrientationRecreate) {
            ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    recreate();
                    Logger.debug(TAG, "onConfigurationChanged() - configuration changed:  recreate()");
                }
            });
        }
        skipOrientationRecreate = false;
    }

    // When the screen density changes, the bitmap cache is cleared and the activity recreated.
    private void purgeCacheAfterDensityChanged() {
        // Runs only from API 17 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // this code is only for android >= 4.2
            return;
        }

        // Density saved in onPause; -1 means none has been saved.
        final int screenDensity = Application.getInstance().getScreenDensity();

        Logger.debug(TAG,
                "purgeCacheAfterDensityChanged: newConfig densityDpi = "
                        + getApplicationContext().getResources().getConfiguration().densityDpi
                        + "  Old Density = " + screenDensity);

        // On a density mismatch the bitmap memory cache is cleared and the activity recreated, for
        // example saved 420 dpi against current 480 dpi.
        if (screenDensity != getApplicationContext().getResources()
                .getConfiguration().densityDpi && screenDensity != -1) {

            ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    BitmapResolver.getInstance().clearMemoryCache();
                    recreate();
                }
            });
        }
    }

    /**
     * @return True if user is allowed to unlock screen, False otherwise
     */
    private boolean checkCtsAwareness() {
        // Returns true when the awareness resource is off; a non-main user disables the locker and
        // sets the static ctsDisabled, so later resumes skip this check.
        boolean isMainUser = true;
        if (getResources().getBoolean(R.bool.enable_cts_awareness)) {
            isMainUser = UserCheckerFactory.createUserChecker().isMainUser(this);
            if (!isMainUser) {
                Application.getInstance().setLockerEnabled(ActivationMode.DISABLED, Application.From.AUTO, false);
                ctsDisabled = true;
            }
        }
        return isMainUser;
    }

    @Override
    @SuppressLint("NewApi")
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.LockerActivity");

        // super.onResume runs first, even when the activity finishes right after.
        super.onResume();

        Span outerSpan = Application.debugTracer.startSpan(TAG, "onResume");
        Span innerSpan = Span.getNullSpan();

        // A locked drawer finishes through super.finish, skipping this class's finish override.
        if (isDrawerLocked(this)) {
            super.finish();
            return;
        }

        // FLAG_DISMISS_KEYGUARD is cleared when the config flag is on, keyguard dismissal is off,
        // or native security is used, and added otherwise; needsKeyguardDismiss checks the same
        // three conditions, and onPause clears the flag.
        if (AppUtils.isConfigFlagEnabled()
                || !Application.getInstance().getSettings().settingsCache.keyguardDismissEnabled.get()
                || isNativeSecurityEnabled()) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        final boolean lockerEnabled = Application.getInstance().isLockerEnabled();
        // only check if the user is allowed if the locker is supposed to be active
        if (lockerEnabled && !ctsDisabled && !checkCtsAwareness()) {
            Logger.debug(TAG, "USER IS_NOT MAIN");
            finish();
            return;
        }

        // Immersive mode is entered only outside a soft pause that closes starters.
        if (!softPauseCloseStarters) {
            immersiveMode.setIncludeStatusBarToImmersiveMode(false);
            immersiveMode.enableImmersiveMode();
        }

        // Sets the static flags read by isShowing and isLockerForeground.
        setLockerVisible(true);
        setLockerForeground(true);

        checkKeyguardSecurity();

        // Starts the DeviceSecurity service on every resume.
        Intent serviceIntent = new Intent(this, DeviceSecurity.class);
        startService(serviceIntent);

        // When the app's own security applies to a secure device that is not yet unlocked, the
        // status bar is locked and the user-unlock flag reset; with a hidden status bar its
        // background is removed as well.
        if (!isNativeSecurityEnabled() && DeviceLockState.isDeviceSecure()
                && !DeviceSecurity.isAlreadyUnlocked()) {
            DeviceSecurity.lockStatusBar(getApplicationContext(), "LockerActivity on resume", false);
            DeviceSecurity.setUnlockedByUser(false);

            if (statusBarHidden) {
                DeviceSecurity.removeStatusBarBackground(getApplicationContext(),
                        "LockerActivity on resume start in fullscreen");
            }
        }

        noOpFlag(false);

        AnimationSpace.mScreenOn = true;
        System.nanoTime();

        // Allows a new share popup in this session.
        setShareScreenDisplayed(false);

        resumed = true;

        // Draw controller resources are refreshed on the next UI turn when the theme differs from
        // the last one, or when an installed theme was replaced by one that is not installed;
        // after onPause currentTheme is null, which also triggers a refresh.
        final Theme2 theme = themeManager.getCurrentTheme();
        // refresh controller resources only when needed
        if (!theme.equals(currentTheme) || currentTheme instanceof InstalledTheme && !(theme instanceof InstalledTheme)) {
            ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    refreshDrawController();
                }
            });
        }
        currentTheme = theme;

        // -1 means the theme sets no status bar color, so the default color resource is used.
        final int statusBarColor = currentTheme.getStatusBarColor() != -1 ?
                currentTheme.getStatusBarColor() : ContextCompat.getColor(this, R.color.default_status_bar_color);
        getWindow().setStatusBarColor(statusBarColor);

        // Window setup has been done; everything after this needs the fields a full onCreate
        // builds.
        if (!provisioningDone) {
            Logger.info(TAG, "not launching because of provisioning");
            return;
        }

        updateShowWhenLockedFlag();

        // Plugin initialization waits on QUEUE_EXECUTOR until the slider layout is done; see
        // ResumeTasksRunnable.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new ResumeTasksRunnable());

        // Change background scale if orientation has been changed
        updateOrientationState();
        // The background is updated after the orientation state, so the image is already scaled
        // for the current orientation.
        updateBackground();
        resumeDynamicBackgroundViews();

        drawController.onResume();

        // The ring-unlock flag is reset each resume, so finish dismisses the keyguard with the
        // splash only after unlock() sets it.
        setUnlockedViaRing(false);

        new DialogManager(this.getApplicationContext()).resetAndShowDialogs(this);
        // A saved force_disable preference shows the force disable dialog on every resume.
        if (mPreferences.getBoolean("force_disable", false)) {
            forceDisableDialog();
        }

        viewController.refreshNotificationState();
        viewController.updateCounters();

        // A new time-tick receiver each resume, since onPause unregisters the previous one and
        // sets it to null.
        StaticActivityState.webViewReceiver = new TimeTickReceiver(drawController.getWidgetManager());
        final SafeReceiverRegistry registry = SafeReceiverRegistry.getInstance();
        registry.registerReceiverSafely(getApplicationContext(), timeTickFilter, StaticActivityState.webViewReceiver);

        ((BatteryWidgetReceiver) themeChangeReceiver).setWidgetManager(drawController.getWidgetManager());
        registry.registerReceiverSafely(this, batteryChangedFilter, themeChangeReceiver);

        // Registers the gesture broadcast filter at priority -999.
        IntentFilter zuIntentFilter = new IntentFilter("com.zte.zgesture.need_unlock_screen");
        zuIntentFilter.setPriority(-999);
        registry.registerReceiverSafely(this, zuIntentFilter, zteGestureReceiver);

        // Marks screenOnFlag for screenHandler; onPause clears it.
        screenOnFlag.setSatisfied(true);

        launchShowStrategy(ShowStrategiesController.StrategyTrigger.AppResumed);

        pluginsController.scheduleDrawerRefresh();

        SlidingMenuIconFetcherIntentService.refreshIconIfConfigured(getContext());

        // Restarting the service is posted, and an IllegalStateException is logged instead of
        // breaking the resume.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Application.getInstance().restartServiceIfNeeded();
                } catch (IllegalStateException e) {
                    Logger.error(TAG, "Restart Security Service");
                }
            }
        });

        try {
            // Registering twice throws IllegalStateException, which is only logged; onPause
            // removes the listener.
            CustomizationManager.getInstance(getApplicationContext()).addChangeListener(this);
        } catch (IllegalStateException ex) {
            Logger.error(TAG, CustomizationManager.class.getSimpleName() +
                    ": ignore double registering");
        }
        // onGlobalLayout removes itself after its first call, so each resume leads to one
        // setPlugins run.
        surfaceView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        Logger.debug(TAG, "theme=" + currentTheme);

        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);
        surfaceView.requestFocus();

        // Disable notification bar based on config variable
        final boolean enableNotificationBar =
                Application.getInstance().getSettings().settingsCache.notificationBarEnabled.get();
        Logger.debug(TAG, "onResume() - getEnableNotificationBar=" + enableNotificationBar);
        // The notification bar is blocked when the setting turns it off.
        if (!enableNotificationBar) {
            Logger.debug(TAG, "onResume() - calling diableNotificationBar()");
            disableNotificationBar();
        }

        pendingPluginId = null;
        notificationController.removeExpiredNotices();

        StaticActivityState.resumeFlag = true;
        MusicPlayer.getInstance().getNotifier().attachWidgetManager(drawController.getWidgetManager());

        Application.getInstance().getService(OsdStatsSettings.class).update();
        resumePlugins();
        innerSpan.done();
        outerSpan.done();

        // The debug tracer is stopped once and replaced by the null tracer, so later resumes skip
        // this.
        if (Application.debugTracer != Tracer.NULL_TRACER) {
            Logger.debug(TAG, "since initialization: flow=" + Application.debugTracer);
            Application.debugTracer.stop();
            Application.debugTracer = Tracer.NULL_TRACER;
        }
        // When the carrier name is shown, dismissRunnable finishes the locker session 500 ms later
        // if the activity is still resumed.
        if (Application.getInstance().getSettings().settingsCache.carrierNameEnabled.get()) {
            showCarrierName();
            uiHandler.postDelayed(dismissRunnable, 500);
        }

        if (Application.getInstance().getSettings().settingsCache.emergencyNameEnabled.get()) {
            showEmergencyName();
        }

        Application.getInstance().getSecurityManager().updateListening(true);
        // Schedules a second fingerprint check 500 ms later.
        checkSecurityStatus();
        purgeCacheAfterDensityChanged();

        // Above API 25 the next alarm is scheduled with false; onStop passes true.
        if (Build.VERSION.SDK_INT > 25) {
            OreoSystemEventsReceiver.scheduleNextAlarm(Application.getInstance(), false);
        }
    }

    protected void finishLockerSession() {
        // Asks the locker manager to launch its service with this activity.
        getApplicationInstance().getLockerManager().launchManagerService(this);
    }

    @NonNull
    private static Application getApplicationInstance() {
        return Application.getInstance();
    }

    public void checkSecurityStatus() {
        // Nothing is posted when there is no delegate now; after 500 ms the delegate is read again
        // and listening restarts if it was canceled in the meantime.
        if (Application.getInstance().getSecurityManager().getDelegate() != null) {
            ExecutorsController.INSTANCE.UI_THREAD.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // restart listening if the fingerprint authentication was canceled meanwhile
                    LockSecurityManager securityManager = Application.getInstance().getSecurityManager();
                    AuthenticationDelegate fingerprintAuth = securityManager.getDelegate();
                    if (fingerprintAuth != null && fingerprintAuth.isCanceled()) {
                        securityManager.updateListening(true);
                    }
                }
            }, 500);
        }
    }

    /**
     * Update orientation relative values in case the orientation is changed
     */
    private void updateOrientationState() {
        // orientationChangedSinceLast also stores the new orientation. The theme cache is cleared
        // only for a change from a known orientation, while the background scale is updated on
        // every call. Example: the first resume in portrait goes from UNDEFINED to PORTRAIT, so no
        // cache clear, touch mode 0, and orientationChanged set for the next setPlugins.
        final boolean wasOrientation = lastOrientation != Configuration.ORIENTATION_UNDEFINED;
        final boolean isChanged = orientationChangedSinceLast();
        if (isChanged && wasOrientation && currentTheme != null) {
            currentTheme.clearCache();
        }
        updateBackgroundScale(lastOrientation);
        if (isChanged) {
            // Touch mode above is 2 in any orientation other than portrait and 0 in portrait.
            slidingMenu.setTouchModeAbove(lastOrientation != Configuration.ORIENTATION_PORTRAIT ? 2 : 0);
            orientationChanged = true;
        }
    }

    /**
     * Updates background images, if necessary, including dynamic theme.
     */
    private void updateBackground() {
        // Uses the dynamic view when there is one; otherwise makes sure backgroundImage is the
        // container's first child, replacing whatever was there.
        final View view = obtainBackgroundView();
        if (view != null) {
            setBackgroundView(view);
        } else if (backgroundContainer.getChildAt(0) != backgroundImage) {
            backgroundContainer.removeAllViews();
            backgroundContainer.addView(backgroundImage, fullLayoutParams);
        }
    }

    private void resumeDynamicBackgroundViews() {
        // Only direct children of a ViewGroup background are visited; Renderable ones are resumed
        // and all of them invalidated.
        if (backgroundView != null && backgroundView instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) backgroundView;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                final View child = viewGroup.getChildAt(i);
                if (child instanceof Renderable) {
                    ((Renderable) child).onResume();
                }
                child.invalidate();
            }
        }
    }

    private void setBackgroundView(View view) {
        backgroundContainer.setVisibility(View.VISIBLE);
        // A fixed id is given to the view before it replaces the container's content.
        view.setId(R.id.dynamic_background_id);
        backgroundContainer.removeAllViews();
        backgroundContainer.addView(view, fullLayoutParams);
        backgroundContainer.invalidate();
    }

    private void resumePlugins() {
        final Span span = Span.getNullSpan();
        // Forwards onResume to every plugin.
        for (final PluginLifecycle plugin : pluginsController.getPluginList()) {
            plugin.onResume();
        }
        span.done();
    }

    private void showCarrierName() {
        ViewGroup mainLayout = getMainLayout();
        // Looks up an existing carrier view by id; when there is none, one is inflated and added
        // at the bottom right.
        StyledTextView carrierTextView = (StyledTextView) mainLayout.findViewById(R.id.show_carrier_name_id);

        String carrierName = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.carrier_name), "");
        // An empty saved name makes the Application save it, then it is read again; it may still
        // be empty.
        if (TextUtils.isEmpty(carrierName)) {
            Application.saveCarrierName();
            carrierName = PreferenceManager.getDefaultSharedPreferences(this).getString(getString(R.string.carrier_name), "");
        }

        // if carrier view not available yet
        if (carrierTextView == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.carrier_name_margin_bottom);
            params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.carrier_name_margin_right);
            carrierTextView = (StyledTextView) getLayoutInflater().inflate(R.layout.show_carrier_name, null);
            mainLayout.addView(carrierTextView, mainLayout.getChildCount(), params);
        }
        carrierTextView.setText(carrierName);
    }

    private void showEmergencyName() {
        ViewGroup mainLayout = getMainLayout();
        // The emergency view is created once and found by id on later resumes, because its id is
        // set explicitly here.
        StyledTextView emergencyTextView = (StyledTextView) mainLayout.findViewById(R.id.show_emergency_name_id);

        final String emergencyName = getResources().getString(R.string.emergency_call);

        // if emergency view not available yet
        if (emergencyTextView == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.CENTER_HORIZONTAL);
            params.bottomMargin = getResources().getDimensionPixelOffset(R.dimen.emergency_name_margin_bottom);
            emergencyTextView = (StyledTextView) getLayoutInflater().inflate(R.layout.show_emergency_name, null);
            emergencyTextView.setId(R.id.show_emergency_name_id);
            // Tapping the view launches the emergency dialer.
            emergencyTextView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AppUtils.launchEmergencyDialer(getContext());
                }
            });
            mainLayout.addView(emergencyTextView, mainLayout.getChildCount(), params);
            OpacityGroup drawers = (OpacityGroup) drawController.getOverlayContainer().findChildById(R.id.panel_drawers);
            // The view fades along with the panel drawers, and every layout change positions the
            // draw controller below it.
            drawers.addOpacityListener(new ViewOpacityAdapter(emergencyTextView));
            emergencyTextView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                        int oldTop, int oldRight, int oldBottom) {
                    drawController.positionBelowView(v);
                }
            });
        }
        emergencyTextView.setText(emergencyName);
    }

    private void updateShowWhenLockedFlag() {
        // Shows over the lock unless native security is on; on a device without a secure lock the
        // setting is also saved as true. Example: native off, setting false, device not secure
        // gives setting true and the flag added.
        final boolean nativeSecurityEnabled = isNativeSecurityEnabled();
        final CacheManager settings = Application.getInstance().getSettings();

        if (!nativeSecurityEnabled && (settings.settingsCache.showWhenLockedEnabled.get()
                || !DeviceLockState.isDeviceSecure())) {
            settings.settingsCache.showWhenLockedEnabled.set(true);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    private void noOpFlag(boolean noOp) {
        // Intentionally empty.
    }

    private void disableNotificationBar() {
        // Skips when the blocker was already installed by an earlier call.
        if (notificationBarDisabled) {// do not disable the bar second time
            Logger.debug(TAG, "disableNotificationBar skipped");
            return;
        }
        final WindowManager manager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);

        WindowManager.LayoutParams localLayoutParams = new WindowManager.LayoutParams();
        // The blocker is a top-gravity overlay, 50 scaled pixels high, that cannot take focus and
        // lets touches outside it through; at scaledDensity 3.0 that is 150 px.
        localLayoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        localLayoutParams.gravity = Gravity.TOP;
        localLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        localLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        localLayoutParams.height = (int) (50 * getResources()
                .getDisplayMetrics().scaledDensity);
        localLayoutParams.format = PixelFormat.TRANSPARENT;

        notificationBarBlocker = new StatusBarBlockerView(this);

        // The view is added only for a system app or below API 26; notificationBarDisabled is set
        // in both cases, so a later call returns early either way.
        if (manager != null &&
                (Application.getInstance().isSystemApp()
                        || Build.VERSION.SDK_INT < Build.VERSION_CODES.O)) {
            manager.addView(notificationBarBlocker, localLayoutParams);
        }

        notificationBarDisabled = true;
        Logger.debug(TAG, "disableNotificationBar done");
    }

    /**
     * Attempt to enable notification bar
     */
    private void enableNotificationBar() {
        // Acts only when the blocker view is currently shown.
        if (!isNotificationBarBlocked()) {
            return;
        }
        if (notificationBarDisabled) {
            WindowManager manager = (WindowManager) getApplicationContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            try {
                // Any error while removing the view is ignored so onPause continues.
                manager.removeViewImmediate(notificationBarBlocker);
            } catch (Throwable e) {// any issue on that - ignore
            }

            notificationBarDisabled = false;
            Logger.debug(TAG, "enableNotificationBar done");
        } else {
            Logger.debug(TAG, "enableNotificationBar skipped");
        }
    }

    private boolean isNotificationBarBlocked() {
        // True only when the blocker exists and is currently shown.
        return notificationBarBlocker != null && notificationBarBlocker.isShown();
    }

    /**
     * Responsible for operations on plugin layout state (position, state)
     */
    public void setPluginPosition(String pluginId, int position, boolean isRestore) {
        // Delegates to the plugin state manager.
        pluginLayoutController.saveState(pluginId, position, isRestore);
    }

    /**
     * Saves the layout state of the plugin of the active slider child
     */
    public void showPanelPlugin(boolean isRestore) {
        // Saves position 0 for the plugin of the expanded slider child, when there is one.
        final SliderPanel panel = getSliderPanel();
        if (panel != null) {
            final SliderChild child = panel.getActiveChild();
            if (child != null) {
                setPluginPosition(child.getPlugin().getPluginId(), 0, isRestore);
            }
        }
    }

    public PluginStateManager getPluginLayoutController() {
        return pluginLayoutController;
    }

    /**
     * Restores the plugin layout state
     */
    public void refreshPluginLayout() {
        if (pluginLayoutController != null) {
            // Does nothing before onCreate has built the state manager.
            pluginLayoutController.restoreState();
        }
    }

    public void openPlugin(String pluginId) {
        // Delegates to the plugin state manager.
        pluginLayoutController.openPlugin(pluginId);
    }

    /**
     * clears the plugin layout state
     * @param isRestoredWithPlugins
     *            True if clear is called when childs restored
     */
    public void setPluginLayoutFlag(boolean isRestoredWithPlugins) {
        // Delegates to the plugin state manager.
        pluginLayoutController.clearState(isRestoredWithPlugins);
    }

    private void refreshDrawController() {
        final DrawController controller = this.drawController;
        // Skipped when drawController was never set.
        if (controller != null) {
            controller.refreshUiResources(getApplicationContext());
        }
    }

    private void updateBackgroundScale(int orientation) {
        final Theme2 theme = themeManager.getCurrentTheme();
        // Theme's Background
        if (backgroundImage == null) {
            // The background ImageView is looked up once and then reused.
            backgroundImage = (ImageView) findViewById(R.id.background_layout);
        }

        if (backgroundImage != null) {
            // Shows the theme's drawable; portrait stretches it with FIT_XY, any other orientation
            // crops it with CENTER_CROP.
            backgroundImage.setImageDrawable(theme.getBackground());

            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            final ViewGroup mainLayout = getMainLayout();
            if (mainLayout != null) {
                // Drops the main layout's drawing cache so the old background is not reused.
                mainLayout.destroyDrawingCache();
                mainLayout.invalidate();
            }
        }
    }

    private boolean orientationChangedSinceLast() {
        boolean changed = false;
        // Stores the current orientation as a side effect when it changed; isOrientationDifferent
        // compares the same values without storing.
        final int orientation = getResources().getConfiguration().orientation;
        if (orientation != lastOrientation) {
            lastOrientation = orientation;
            changed = true;
        }
        return changed;
    }

    private boolean isOrientationDifferent() {
        return getResources().getConfiguration().orientation != lastOrientation;
    }

    private void checkKeyguardSecurity() {
        // Sets up the security type only when fingerprint unlock is available.
        if (DeviceSecurity.isFingerprintUnlockAvailable()) {
            SecurityHelper.initSecurityType(this);
        }
    }

    public static boolean isNativeSecurityEnabled() {
        // Reads the native-security preference from the application's default preferences; it
        // defaults to false.
        return PreferenceManager.getDefaultSharedPreferences(Application.getInstance())
                .getBoolean(Application.getInstance().getString(R.string.setting_use_native_security_key), false);
    }

    @Override
    public void onPause() {
        // Clears visibility and screenOnFlag and removes dismissRunnable so the delayed session
        // finish cannot run while paused.
        super.onPause();
        setLockerVisible(false);
        screenOnFlag.setSatisfied(false);
        Logger.debug(TAG, "LockerActivity onPause");
        uiHandler.removeCallbacks(dismissRunnable);

        Application application = Application.getInstance();
        AuthenticationDelegate fingerPrintAuthentication = application.getSecurityManager().getDelegate();

        // Fingerprint authentication stops only when hardware and fingerprint unlock are both
        // available.
        if (fingerPrintAuthentication != null && SecurityHelper.isFingerprintHardwareAvailable(application)
                && DeviceSecurity.isFingerprintUnlockAvailable()) {
            fingerPrintAuthentication.stopAuthentication();
        }

        // The status bar stays locked while the smart cover is closed.
        if (!ScreenBroadCastReciever.isSmartCoverClosed()) {
            DeviceSecurity.unlockStatusBar(getApplicationContext(), "LockerActivity onPause");
        }

        // A launch stopped by provisioning has nothing more to pause.
        if (!provisioningDone) {
            return;
        }

        Logger.debug(TAG, "onPause() - calling enableNotificationBar()");
        enableNotificationBar();
        noOpFlag(true);

        AnimationSpace.mScreenOn = false;

        // Clearing the theme makes the next onResume refresh the draw controller.
        currentTheme = null;
        resumed = false;
        // Results arriving while paused are queued until the next ResumeTasksRunnable replays
        // them.
        pluginsInitialized.set(false);

        Logger.debug(TAG, "onPause");

        pendingPluginId = null;

        boolean keepDrawerOnScreenOff = application.getSettings().settingsCache.keepDrawerAlive.get();
        // Unless the drawer is kept alive or a soft pause is closing starters, the expanded child
        // collapses and the draw controller pauses; otherwise only its screen receiver is
        // unregistered.
        if (!keepDrawerOnScreenOff && !softPauseCloseStarters) {
            sliderPanel.setActiveChildState(false);

            drawController.onPause();
        } else {
            drawController.unregisterScreenReceiver();
        }

        if (slidingMenu != null
                && slidingMenu.isMenuOpen()) {
            // An open menu is hidden so the next resume starts with it closed.
            slidingMenu.setMenuVisible(false);
        }

        final SafeReceiverRegistry registry = SafeReceiverRegistry.getInstance();
        // The time-tick receiver is unregistered from the registry and on its own, then cleared.
        registry.unregisterReceiverSafely(getApplicationContext(), StaticActivityState.webViewReceiver);
        if (StaticActivityState.webViewReceiver != null) {
            StaticActivityState.webViewReceiver.unregister();
        }
        StaticActivityState.webViewReceiver = null;

        registry.unregisterReceiverSafely(this, themeChangeReceiver);

        // Pairs with the listener registration in onResume.
        CustomizationManager.getInstance(getApplicationContext()).removeChangeListener(this);

        notificationController.saveChangedNotifications();

        StaticActivityState.resumeFlag = false;

        MusicPlayer.getInstance().getNotifier().detachWidgetManager();
        pausePlugins();

        // Saves the current density for purgeCacheAfterDensityChanged on the next resume.
        Application.getInstance().setScreenDensity(getApplicationContext().getResources()
                .getConfiguration().densityDpi);

        if (fingerPrintAuthentication != null) {
            fingerPrintAuthentication.dismiss();
        }

        // Pairs with the conditional add of this flag in onResume.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void pausePlugins() {
        final Span span = Span.getNullSpan();
        for (final PluginLifecycle plugin : pluginsController.getPluginList()) {
            plugin.onPause();
        }
        span.done();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From API 24 on, a saved state of 100,000 bytes or more is cleared; for example 120,000
        // bytes are cleared and the log shows size 0.
        final boolean cancelSaveInstanceState = isBundleTooLarge(outState);

        if (cancelSaveInstanceState) {
            Logger.warning(TAG, "onSaveInstanceState() - cancelling save instance state");
            outState.clear();
        }
        Logger.printf(TAG, "onSaveInstanceState: cancelSaveInstanceState=%s outState.size=%s",
                cancelSaveInstanceState,
                outState.size());
    }

    /**
     * On Android N and above, a too large saved state may crash the activity.
     */
    private boolean isBundleTooLarge(Bundle outState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final int bundleSize = getBundleSize(outState);
            Logger.debug(TAG, "cancelSaveInstanceState: bundleSize=" + bundleSize);
            if (bundleSize >= 100_000) {
                return true;
            }
        }
        return false;
    }

    private static int getBundleSize(Bundle outState) {
        // Size is the byte count of the bundle written to a Parcel; an empty bundle gives 0
        // without parceling, and the parcel is recycled afterwards.
        int bundleSize = 0;
        if (!outState.isEmpty()) {
            final Span span = Span.getNullSpan();
            final Parcel parcel = Parcel.obtain();
            outState.writeToParcel(parcel, 0);
            bundleSize = parcel.dataSize();
            parcel.recycle();
            span.done();
        }
        return bundleSize;
    }

    @Override
    public void startActivity(Intent intent) {
        // When the interceptor allows the start now and the target is not the splash activity, the
        // intent goes through dismissKeyguardWithSplash; a splash target or a refused intent is
        // started normally.
        final ComponentName component = intent.resolveActivity(getPackageManager());
        final boolean isAlreadyOedrKeyguardSplash = component != null
                && component.getClassName().equals("com.evririo.lockscreen.SplashDismissKeyguardActivity");
        if (intentInterceptor.canStartActivityNow(intent, false) && !isAlreadyOedrKeyguardSplash) {
            intentInterceptor.dismissKeyguardWithSplash(this, intent, null);
        } else {
            super.startActivity(intent);
        }
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        // The interceptor is consulted, then the intent is started directly either way.
        intentInterceptor.considerDismissKeyguard(intent);
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivities(Intent[] intents) {
        // Every intent is passed to the interceptor before the batch starts.
        for (Intent intent : intents) {
            intentInterceptor.considerDismissKeyguard(intent);
        }
        super.startActivities(intents);
    }

    @Override
    public void startActivities(Intent[] intents, @Nullable Bundle options) {
        // Every intent is passed to the interceptor before the batch starts with its options.
        for (Intent intent : intents) {
            intentInterceptor.considerDismissKeyguard(intent);
        }
        super.startActivities(intents, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // The interceptor is consulted, then the intent is started directly.
        intentInterceptor.considerDismissKeyguard(intent);
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        // Same routing as startActivity(Intent), with the splash class name taken from the class
        // itself and options passed along.
        final ComponentName component = intent.resolveActivity(getPackageManager());
        final boolean isAlreadyOedrKeyguardSplash = component != null
                && component.getClassName().equals(SplashDismissKeyguardActivity.class.getName());
        if (intentInterceptor.canStartActivityNow(intent, false) && !isAlreadyOedrKeyguardSplash) {
            intentInterceptor.dismissKeyguardWithSplash(this, intent, options);
        } else {
            super.startActivity(intent, options);
        }
    }

    @Override
    public void finish() {
        Span span = Span.getNullSpan();
        Logger.debug(TAG, "finish - start");
        // After a ring unlock, and if the interceptor allows it, the keyguard is dismissed through
        // the splash with no target intent.
        if (isUnlockedViaRing() && intentInterceptor.canStartActivityNow(getIntent(), true)) {
            intentInterceptor.dismissKeyguardWithSplash(this, null, null);
        }

        setLockerVisible(false);
        setLockerForeground(false);

        // Only the first finish after onCreate set the flag checks the launcher. It is started
        // when its component is enabled and the launcher is not disabled, or when it is forced on.
        if (ScreenBroadCastReciever.consumeInitialFlag()) {
            boolean launcherPresent;

            try {
                launcherPresent = getPackageManager().getActivityInfo(HomeButtonWizardManager.getInstance()
                        .getLauncherComponent(getApplicationContext()), 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.info(TAG, "Could not find launcher activity.");
                launcherPresent = false;
            }

            if ((launcherPresent && !LauncherPreferences.isLauncherDisabled(getApplicationContext()))
                    || LauncherPreferences.isForceLauncherEnabled(getApplicationContext())) {
                Intent intent = new Intent(LockerActivity.this, Launcher.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
        // The dynamic background is torn down before the activity finishes.
        abandonCurrentDynamicTheme();
        super.finish();

        //Set no animation when transitioning from activity to activity
        overridePendingTransition(0, 0);
        Logger.debug(TAG, "finish - done");
        span.done();
    }

    private SceneChild.ActionListener createDismissListener() {
        // Tapping reports a slide direction when a scene is given, otherwise an unlock from the
        // current theme name (empty when unknown), then unlocks.
        return new SceneChild.ActionListener() {
            @Override
            public void onSelected(SceneChild scene) {
            }

            @Override
            public void onTap(SceneChild scene) {
                final LockerActivity activity = LockerActivity.this;
                if (scene != null) {
                    GA.getInstance(activity).reportSlideDirection(true, false);
                } else {
                    String name = currentTheme != null ? currentTheme.getName() : "";
                    GA.getInstance(activity).reportUnlockFromTheme(name);
                }
                unlock();
            }

            @Override
            public void onDeselected(SceneChild scene) {
            }
        };
    }

    /**
     * Indicates the click on the Ring for final unlock.
     */
    public void unlock() {
        // Plays the optional sound and shows the slider children. When the recent-task list, at
        // most 3 entries requested, has exactly one entry and the launcher is active, the launcher
        // is started; then the ring flag is set and the activity finishes.
        playUnlockSound();
        sliderPanel.setChildsVisible(true, true);

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // if there is no other recent task, start the launcher so the user will see it once the activity finished
        if (manager.getRecentTasks(3, 0).size() == 1 && LauncherPreferences.isLauncherActive(this)) {
            Logger.debug(TAG, "list has 1 element!");

            try {
                startActivity(new Intent(LockerActivity.this, Launcher.class));
            } catch (ActivityNotFoundException e) {
                Logger.info(TAG, "Could not find launcher activity.");
            }
        }
        setUnlockedViaRing(true);
        finish();
    }

    /**
     * plays unlock sound
     */
    private void playUnlockSound() {
        // Only when the sound preference is on; the volume keys then control the ring stream.
        if (mPreferences.getBoolean(getString(R.string.enable_lock_screen_sound_key), false)) {
            //assign STREAM_RING to volume control keys
            setVolumeControlStream(AudioManager.STREAM_RING);

            // Playback runs on QUEUE_EXECUTOR; each call submits a new runnable.
            ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable() {
                @Override
                public synchronized void run() { // synchronized is to prevent
                    // concurrent playback
                    try {
                        AssetFileDescriptor afd = getAssets().openFd("unlock_sound.mp3");

                        Logger.debug(TAG, "playSound() - afd = " + afd);
                        // The player releases itself on completion; on an error it is released
                        // here and the exception rethrown, and the asset descriptor is closed in
                        // every case.
                        MediaPlayer player = new MediaPlayer();
                        try {
                            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            player.setAudioStreamType(AudioManager.STREAM_SYSTEM);
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    mp.release();
                                }
                            });
                            player.prepare();
                            player.start();
                        } catch (IOException | RuntimeException e) {
                            player.release();
                            throw e;
                        } finally {
                            afd.close();
                        }
                    } catch (IOException e) {
                        // IOException is only logged; a RuntimeException leaves the task.
                        Logger.debug(TAG, "playSound() - exception occured! " + e.toString());
                    }
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean returnValue = false;
        // Home, back and the volume keys fire a key event to eventTracker; home and back are
        // always consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                eventTracker.fireKeyPressedEvent("homeKey");
                returnValue = true;
                break;
            case KeyEvent.KEYCODE_BACK:
                // An expanded slider child first gets the back key; if it does not handle it, its
                // content is hidden. An open menu is closed too, so back never leaves the locker
                // through super.
                if ((sliderPanel.isActive())
                        && !sliderPanel.getActiveChild().handleBackButton()) {
                    sliderPanel.getActiveChild().hideContent(true);
                }
                final SlidingMenu menu = this.slidingMenu;
                if ((null != menu) && menu.isMenuOpen()) {
                    menu.closeMenu();
                }

                surfaceView.invalidateView();

                eventTracker.fireKeyPressedEvent("backKey");

                // A background wrapper of type BaseViewWrap also gets the back press.
                if (backgroundWrap != null && backgroundWrap instanceof BaseViewWrap) {
                    ((BaseViewWrap) backgroundWrap).onBackPressed();
                }
                returnValue = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_UP:
                eventTracker.fireKeyPressedEvent("volumeUpKey");
                // Volume keys change the music stream, and are consumed, only while an expanded
                // web view plugin is shown; otherwise they return false.
                if (sliderPanel.isActive()
                        && (sliderPanel.getActiveChild().getPlugin() instanceof WebViewPlugin)) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                            AudioManager.FLAG_SHOW_UI);
                    returnValue = true;
                }
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                eventTracker.fireKeyPressedEvent("volumeDownKey");
                if (sliderPanel.isActive()
                        && (sliderPanel.getActiveChild().getPlugin() instanceof WebViewPlugin)) {
                    mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                            AudioManager.FLAG_SHOW_UI);
                    returnValue = true;
                }
                break;
            default:
                returnValue = super.onKeyDown(keyCode, event);
                break;
        }
        return returnValue;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Consumes every long press.
        return true; // drop all key long-press events
    }

    /**
     * Handle activity results
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // plugins have not been initialized yet - so need to handle later
        if (!pluginsInitialized.get()) {
            // Only the latest early result is kept; a second one before initialization replaces
            // the first, and super is not called until the replay.
            pendingResult = new PendingActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // These two request codes are treated as search results; all others go to the plugins
        // controller.
        if ((requestCode == 1769) || (requestCode == 1777)) {
            final String key = pluginsController.getSearchPlugin().getPluginId();

            analytics.reportPluginCloseTap(key);

            // report search was performed
            if (null != data) {
                // A search-made extra is reported with the provider name constant from
                // SearchProviderEntity.
                if (data.hasExtra("successful_search_made")) {
                    final boolean success = data.getBooleanExtra("successful_search_made", false);
                    analytics.reportSearchFinished(key, SearchProviderEntity.ProviderName.YAHOO.toString(), success);
                }
            }
            pendingSearch = true;

            // Removes the search settings' location update listener after a search result.
            com.yahoo.mobile.client.share.search.settings.LocationSettings.getInstance().removeLocationUpdateListener();
        } else {
            pluginsController.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static boolean isShowing() {
        // Reads the static visibility flag kept by setLockerVisible.
        return StaticActivityState.lockerVisible;
    }

    public static boolean isLockerForeground() {
        // Reads the static foreground flag kept by setLockerForeground.
        return StaticActivityState.lockerForeground;
    }

    /**
     * Stored in the application's shared preferences, so it outlives the activity: unlock() sets
     * it, onResume clears it and finish() reads it.
     */
    private static final String UNLOCKED_VIA_RING_KEY = "_user_unlocked_via_locker_ring_";

    public static boolean isUnlockedViaRing() {
        return Application.getInstance().getSharedPreferences().getBoolean(UNLOCKED_VIA_RING_KEY, false);
    }

    public static void setUnlockedViaRing(boolean isUnlocked) {
        Application.getInstance().getSharedPreferences().edit().putBoolean(UNLOCKED_VIA_RING_KEY, isUnlocked).apply();
    }

    /**
     * Key for the fingerprint-unlock flag, kept in the application's shared preferences like the
     * ring flag.
     */
    private static final String UNLOCKED_VIA_FINGERPRINT_KEY = "_user_unlocked_via_fingerprint_";

    public static boolean isUnlockedViaFingerprint() {
        return Application.getInstance().getSharedPreferences().getBoolean(UNLOCKED_VIA_FINGERPRINT_KEY, false);
    }

    public static void setUnlockedViaFingerprint(boolean isUnlocked) {
        Application.getInstance().getSharedPreferences().edit().putBoolean(UNLOCKED_VIA_FINGERPRINT_KEY, isUnlocked).apply();
    }

    /**
     * Sends signal to invalidate drawer view
     */
    public void invalidate() {
        // Skipped when the surface view is not set.
        if (surfaceView != null) {
            surfaceView.invalidateView();
        }
    }

    public static void refreshSliderPanel() {
        // Static: invalidates the current instance's surface view when there is one.
        if (StaticActivityState.currentActivity != null
                && StaticActivityState.currentActivity.surfaceView != null) {
            StaticActivityState.currentActivity.surfaceView.invalidateView();
        }
    }

    public static SliderPanel getSliderPanel() {
        // Null when no instance is current.
        return StaticActivityState.currentActivity == null ? null
                : StaticActivityState.currentActivity.sliderPanel;
    }

    public static GA getAnalytics() {
        // Null when no instance is current.
        return StaticActivityState.currentActivity != null ? StaticActivityState.currentActivity.analytics : null;
    }

    @Override
    public void destroy() {
        // Clears the static reference first, then finishes through the override and through super.
        updateActivity(this, null);
        finish();
        super.finish();
    }

    public static void destroyActivity() {
        // Static entry that destroys the current instance, if any.
        if (StaticActivityState.currentActivity != null) {
            StaticActivityState.currentActivity.destroy();
        }
    }

    /**
     * Gets LockerActivity instance
     * @return The current instance of LockerActivity
     */
    @Nullable
    public static LockerActivity getCurrentActivity() {
        return StaticActivityState.currentActivity;
    }

    /**
     * Sets locker visibility state
     */
    @SuppressLint("NewApi")
    public static void setLockerVisible(boolean isVisible) {
        // Only stores the value; nothing else reacts to the change here.
        if (StaticActivityState.lockerVisible != isVisible) {
            StaticActivityState.lockerVisible = isVisible;
        }
    }

    @SuppressLint("NewApi")
    public static void setLockerForeground(boolean isForeground) {
        // Only stores the value; nothing else reacts to the change here.
        if (StaticActivityState.lockerForeground != isForeground) {
            StaticActivityState.lockerForeground = isForeground;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A launch stopped by provisioning ignores new intents.
        if (!provisioningDone) {
            return;
        }
        Logger.debug(TAG, "onNewIntent");
        final String action = intent.getAction();

        final boolean isSoftPause =
                intent.getBooleanExtra("interstitial_soft_pause_extras_key", false);
        // The show-slider action is removed from the intent so that reusing it does not open the
        // slider again.
        if ((action != null) && action.equalsIgnoreCase("intent_action_show_slider")) {
            // remove action to prevent showing slider next time
            intent.setAction(null);

        } else if (!intentInterceptor.handlePiAfterUnlock(intent, this) && !isSoftPause) {
            // Unless the interceptor handled a pending intent after unlock, or this is a soft
            // pause, the expanded child collapses and is cleared.
            sliderPanel.setActiveChildState(false);
            sliderPanel.clearActiveChild();
            refreshSliderPanel();
        }

        // Stores the new intent so later getIntent calls, such as handleLaunchIntent in
        // onGlobalLayout, see it.
        this.setIntent(intent);
        drawController.dismissDialogs();
        if ((null != slidingMenu) && slidingMenu.isMenuOpen()) {
            slidingMenu.closeMenu();
        }
    }

    @Override
    public void onParamsChanged(final Map<String, String> params,
            final Map<String, String> otherParams) {
        // Boolean.parseBoolean yields true only for "true" in any letter case, and false for null,
        // so a missing param shows nothing.
        boolean shouldShowForceDisableDialog = Boolean.parseBoolean(params.get("force_disable"));
        if (shouldShowForceDisableDialog) {
            forceDisableDialog();
        }
    }

    private void forceDisableDialog() {
        new ForceDisableDialog(this).show();
    }

    private Handler getUiHandler() {
        return uiHandler;
    }

    @Override
    public boolean onSearchRequested() {
        // Global search starts only when a global search activity exists;
        // ActivityNotFoundException turns the result into false.
        boolean result = hasGlobalSearch();
        if (result) {
            try {
                startSearch(null /* initialQuery */, false /* selectInitialQuery */, null /* appSearchData */,
                        true /* globalSearch */);
            } catch (ActivityNotFoundException e) {
                Logger.error(TAG, "Unexpected error", e);
                result = false;
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    private boolean hasGlobalSearch() {
        final SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        return searchManager != null && searchManager.getGlobalSearchActivity() != null;
    }

    public DrawController getDrawController() {
        return drawController;
    }

    public NotificationController getNotificationController() {
        return notificationController;
    }

    @Override
    public void onThemeRemoved(String packageName) {
        Logger.debug(TAG, "onThemeRemoved.");
        updateThemeList();
    }

    @Override
    public void onThemeAdded(String packageName) {
        Logger.debug(TAG, "onThemeAdded.");
        updateThemeList();
        // A theme added while the locker is visible also starts BlankActivity.
        if (isShowing()) {
            startActivity(new Intent(this, BlankActivity.class));
        }
    }

    @Override
    public void onThemeChanged(String packageName) {
        updateThemeList();
    }

    public void updateThemeList() {
        Logger.debug(TAG, "updateList.");
        // The refresh is posted to the UI thread and runs only when the menu exists and the
        // fragment is added.
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (slidingMenu != null && slidingMenu.getMenu() != null &&
                            menuFragment != null && menuFragment.isAdded()) {
                        menuFragment.refreshList();
                    }
                }
            });
        }
    }

    @Override
    public void addToContainer(final ViewGroup overLayLayout, final RelativeLayout.LayoutParams params,
            final View view, final boolean setId) {
        // Runs on the UI thread. An overlay that already has a parent is left alone; otherwise the
        // view is moved out of any old parent, since a view can only have one, and added full
        // size.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG,
                        String.format("addViewOverLay: overLayLayout=%s params=%s", overLayLayout,
                                params));
                if (overLayLayout.getParent() != null) {
                    return;
                }
                if (view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
                overLayLayout.addView(view, new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
                if (setId) {
                    // The fixed id lets removeOverLayer find this overlay later.
                    overLayLayout.setId(R.id.over_layer_id);
                }

                final ViewGroup mainLayout = getMainLayout();
                if (mainLayout != null) {
                    mainLayout.addView(overLayLayout, params);
                    mainLayout.invalidate();
                }
            }
        });
    }

    public void removeOverLayer() {
        // Finds the overlay by its fixed id on the UI thread and removes it.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                final ViewGroup mainLayout = getMainLayout();
                if (mainLayout != null) {
                    mainLayout.removeView(mainLayout.findViewById(R.id.over_layer_id));
                    mainLayout.invalidate();
                }
            }
        });
    }

    public void swapContentView(View view) {

        // A video view switches to immersive mode including the status bar, hides background and
        // surface, and brings the video container to the front; null reverses this and empties the
        // container.
        if (view != null) {
            immersiveMode.setIncludeStatusBarToImmersiveMode(true);
            immersiveMode.enableImmersiveMode();
            backgroundContainer.setVisibility(View.GONE);
            surfaceView.setVisibility(View.GONE);

            FrameLayout videoContainer = (FrameLayout) findViewById(R.id.videoViewContainer);
            videoContainer.setVisibility(View.VISIBLE);
            videoContainer.addView(view);
            videoContainer.bringToFront();
        } else {
            immersiveMode.setIncludeStatusBarToImmersiveMode(false);
            immersiveMode.disableImmersiveMode();
            final FrameLayout videoContainer = (FrameLayout) findViewById(R.id.videoViewContainer);
            videoContainer.removeAllViews();
            videoContainer.setVisibility(View.GONE);
            backgroundContainer.setVisibility(View.VISIBLE);
            surfaceView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void removeFromContainer(final ViewGroup overLayLayout) {
        // On the UI thread the overlay is emptied, detached from the main layout and a redraw
        // requested.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, String.format(
                        "removeViewFromOverLay: overLayLayout=%s", overLayLayout));
                if (overLayLayout != null) {
                    overLayLayout.removeAllViews();
                }
                if (getMainLayout() != null) {
                    getMainLayout().removeView(overLayLayout);
                    getMainLayout().invalidate();

                    if (drawController != null) {
                        drawController.requestRedraw();
                    }
                }
            }
        });
    }

    public void setAfterResumeCallback(Runnable task) {
        this.afterResumeCallback = task;
    }

    public boolean isPaused() {
        // True before the first onResume and after onPause.
        return !resumed;
    }

    @Override
    public void onMenuChanged() {
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setSlidingEnabled(boolean isUnlocked) {
        //prevent issues with slidingMenu
        slidingMenu.setSlidingEnabled(false);
    }

    @NonNull
    @Override
    public Point getRingLocation() {
        // The lock icon position with y moved down by the top inset; icon (300, 1200) with a 72 px
        // inset gives (300, 1272).
        return new Point(getDrawController().getLockIcon().getX(),
                getDrawController().getLockIcon().getY() + this.insetsRect.top);
    }

    @Override
    public float getRingRadius() {
        return 0.0F;
    }

    @Override
    public void unlockScreen() {
        // Finishes through the override, with its launcher and theme cleanup.
        finish();
    }

    @Override
    public void enableScreenWidgets(boolean isVisible) {
    }

    @Override
    public void dynamicThemeGameOn(boolean isOn) {
        // The dimmer is off during a game. At game end the elapsed milliseconds are truncated to
        // whole seconds, e.g. 95,800 ms gives 95, reported with the theme name; an end without a
        // start does nothing.
        dimmer.setEnabled(!isOn);
        if (isOn) {
            gameStartTime = System.currentTimeMillis();
        } else if (gameStartTime != -1) {
            String name = currentTheme != null ? currentTheme.getName() : "";
            final long duration = System.currentTimeMillis() - gameStartTime;
            long seconds = TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS);
            analytics.reportThemeGamePlay(name, seconds);
            gameStartTime = -1;
        }
    }

    @Override
    public void loadThemeSharePopup(String packageName, int highScore, Bitmap thumbnail) {
        Logger.debug(TAG, "loadThemeSharePopup() - score is: " + highScore);
        // A zero score replaces the thumbnail with a capture of the main layout.
        if (highScore == 0) {
            Logger.debug(TAG, "loadThemeSharePopup() - score is zero! Changing thumbnail!!!");
            thumbnail = captureBackgroundThumbnail();
        }
        // The share task runs once until onResume resets shareScreenDisplayed.
        if (!shareScreenDisplayed) {
            Logger.debug(TAG, "loadThemeSharePopup() - calling ShareScreenTask()");
            ExecutorsController.INSTANCE.executeTask(new ThemeShareTask(highScore, ThemeManager.toSafeName(packageName),
                    thumbnail), new Void[0]);
            setShareScreenDisplayed(true);
        }
    }

    private Bitmap captureBackgroundThumbnail() {
        final ViewGroup mainLayout = getMainLayout();
        mainLayout.setDrawingCacheEnabled(true);
        // The cache bitmap is copied before the cache is disabled, because disabling it discards
        // that bitmap.
        final Bitmap cacheBitmap = mainLayout.getDrawingCache().copy(Bitmap.Config.ARGB_8888, false);
        mainLayout.setDrawingCacheEnabled(false);
        return cacheBitmap;
    }

    @Override
    public void themeToFullScreenMode() {
        if (drawController != null
                && drawController.getOverlayContainer() != null) {
            final PanelChild activeChild = drawController.getOverlayContainer()
                    .getCurrentPanel();
            // Only from no panel or the drawers panel: a full screen panel is shown, full screen
            // mode set, and an unlock button with the dismiss listener added.
            if (activeChild == null
                    || activeChild.getId() == R.id.panel_drawers) {
                drawController.showChild(
                        new SelectionNotifyingView(getApplicationContext(),
                                R.id.full_screen_panel_id,
                                drawController.getListeners()), false);
                fullScreenMode = true;
                surfaceView.invalidateView();
                final ViewGroup mainLayout = getMainLayout();
                mainLayout.addView(unlockButtonController.createView(mainLayout, createDismissListener()));
                final String themeName = currentTheme != null ? currentTheme.getName() : "";
                analytics.reportThemeExpand(themeName);
            }
        }
    }

    @Override
    public void themeToNormalScreenMode() {
        final PanelChild activePanel = drawController.getOverlayContainer().getCurrentPanel();
        // A resumed activity showing the full screen panel returns to panel 0 after the draw
        // controller resumes.
        if (activePanel != null &&
                activePanel.getId() == R.id.full_screen_panel_id && !isPaused()) {
            drawController.onResume();
            drawController.getOverlayContainer().selectPanel(0, true);
        }

        // The restore is reported only when full screen mode was actually on.
        if (fullScreenMode) {
            final String themeName = currentTheme != null ? currentTheme.getName() : "";
            analytics.reportThemeRestore(themeName);
        }
        fullScreenMode = false;
        surfaceView.invalidateView();
        final ViewGroup mainLayout = getMainLayout();
        // The view to remove comes from the unlock button controller, called with a null listener.
        final ViewGroup view = unlockButtonController.createView(mainLayout, null);
        if (view != null) {
            mainLayout.removeView(view);
        }

        // Rescales the background for the current orientation after leaving full screen.
        updateOrientationState();
    }

    public boolean isFullScreenMode() {
        return fullScreenMode;
    }

    public void setShareScreenDisplayed(boolean isDisplayed) {
        Logger.debug(TAG, "set share screen displayed to: " + isDisplayed);
        // Reset in onResume and set when the share task starts.
        shareScreenDisplayed = isDisplayed;
    }

    @Override
    public void updateHighScore(String packageName, String highScore) {
        Logger.debug(TAG, "updateHighScore() - game name: " + packageName + " highScore:" + highScore);
        // The package name is converted with ThemeManager.toSafeName before storing the score.
        eventTracker.updateHighScore(ThemeManager.toSafeName(packageName), highScore);
    }

    @Override
    public void getBestScores(String packageName, IHighScoreCallback callback) {
        Logger.debug(TAG, "getBestScores() - starts..");
        // The theme name is empty when no theme is known.
        String themeName = currentTheme != null ? currentTheme.getName() : "";
        eventTracker.retrieveBestScores(ThemeManager.toSafeName(packageName), callback, themeName);
    }

    @Override
    public void setGenericCallback(String event, GenericCallbackInterface callback) {
        eventTracker.setGenericCallback(event, callback);
    }

    @Override
    public int getFrameworkVersion() {
        return eventTracker.getFrameworkVersion();
    }

    @SuppressLint("NewApi")
    @Override
    public void onGlobalLayout() {
        // setPlugins and the launch intent handling run on QUEUE_EXECUTOR rather than in the
        // layout pass.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                setPlugins();
                if (pluginLayoutController != null) {
                    pluginLayoutController.handleLaunchIntent(getIntent());
                }
            }
        });
        if (surfaceView != null && surfaceView.getViewTreeObserver() != null && this != null) {
            // The listener removes itself, so it runs once per registration in onResume.
            surfaceView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        // A pending softPauseFlag posts softPause(false), which clears softPauseCloseStarters.
        if (softPauseFlag) {
            ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    softPause(false);
                }
            });
        }
    }

    private static void setActivity(LockerActivity activity) {
        Logger.printf(TAG, "setActivity: newValue=%s current=%s",
                activity, StaticActivityState.currentActivity);
        // Replaces the static current instance unconditionally.
        StaticActivityState.currentActivity = activity;
    }

    private static void updateActivity(LockerActivity oldValue, LockerActivity newValue) {
        // Compare-and-set: the value changes only while it still equals oldValue. Example: if B is
        // current when A calls updateActivity(A, null), B stays and a log line notes the skip.
        final LockerActivity current = StaticActivityState.currentActivity;
        if (current == oldValue) {
            setActivity(newValue);
        } else if (current != newValue) {
            Logger.printf(TAG,
                    "setActivity - skipping setting value: update=%s current=%s expect=%s",
                    newValue, current, oldValue);
        }
    }

    @Override
    public void updateBlurredBackground() {
    }

    public Rect getInsetsRect() {
        // Returns the live Rect that the insets listener updates.
        return insetsRect;
    }

    public int getBottomInset() {
        // -1 before the first insets pass is reported as 0.
        return bottomInset >= 0 ? bottomInset : 0;
    }

    public void addView(View view) {
        slidingMenu.addView(view);
    }

    public void removeView(final View view) {
        // Removal runs on the UI thread; any exception is logged.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    slidingMenu.removeView(view);
                } catch (Exception e) {
                    Logger.error(TAG, e.getMessage());
                }
            }
        });
    }

    private void initDemoDecorator() {
        // The demo decorator is attached only when the demo resource flag is set.
        if (getResources().getBoolean(R.bool.is_demo_version)) {
            final DemoDecorator demoDecorator = new DemoDecorator(this, this);
            demoDecorator.attach(this.getContext(), DemoDecoratorCreator.DECORATOR_TYPE.ACTIVITY_DECORATOR);
        }
    }

    @Override
    public void addDecorView(View view, ViewGroup.MarginLayoutParams params) {
        getMainLayout().addView(view, params);
    }

    @NonNull
    private ViewGroup getMainLayout() {
        // Looked up once and cached.
        if (mainLayout == null) {
            mainLayout = (ViewGroup) findViewById(R.id.main_layout);
        }

        return mainLayout;
    }

    /**
     * @return true if the lock check is enabled and reports a locked state
     */
    private boolean isDrawerLocked(Context context) {
        // False whenever the check setting is off.
        return Application.getInstance().getSettings().settingsCache.ctsCheckEnabled.get()
                ? DeviceLockState.isNativeDeviceLocked() : false;
    }

    public void handleDismissKeyguard() {
        if (needsKeyguardDismiss()) {
            requestDismissKeyguard();
        } else {
            Logger.debug(TAG, "handleDismissKeyguard - nothing to do");
        }
    }

    private boolean needsKeyguardDismiss() {
        // Same three conditions as the FLAG_DISMISS_KEYGUARD choice in onResume.
        return !AppUtils.isConfigFlagEnabled()
                && Application.getInstance().getSettings().settingsCache.keyguardDismissEnabled.get()
                && !isNativeSecurityEnabled();
    }

    private void requestDismissKeyguard() {
        // Only from API 26 on; checkNotNull throws if the keyguard service is missing, and the
        // callbacks only log.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final KeyguardManager keyguardManager = Preconditions.checkNotNull((KeyguardManager)
                    getSystemService(Context.KEYGUARD_SERVICE));
            final boolean keyguardLocked = keyguardManager.isKeyguardLocked();
            Logger.printf(TAG, "requestDismissKeyguard: keyguardLocked=%s", keyguardLocked);
            if (keyguardLocked) {
                keyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                    @Override
                    public void onDismissError() {
                        Logger.debug(TAG, "requestDismissKeyguard.onDismissError");
                    }

                    @Override
                    public void onDismissSucceeded() {
                        Logger.debug(TAG, "requestDismissKeyguard.onDismissSucceeded");
                    }

                    @Override
                    public void onDismissCancelled() {
                        Logger.debug(TAG, "requestDismissKeyguard.onDismissCancelled");
                    }
                });
            }
        }
    }

    /**
     * Thread to dynamically create background view without ANRs on main thread
     */
    private static class DynamicThemeLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built in the background and used in onPostExecute; resourceResolver stays null for
         * themes that are not server themes.
         */
        ClassLoader classLoader;
        ResourceResolverInterface resourceResolver;
        /**
         * Server package name. It can be compared with the current dynamic theme name
         */
        String packageName;
        /**
         * Package name for the dynamic theme. Is used for some lookup procedures in dynamic theme app
         */
        String dynamicPackageName;
        Theme2 theme;
        /**
         * Weak so the task does not keep a destroyed activity alive.
         */
        WeakReference<LockerActivity> activityRef;

        DynamicThemeLoadTask(LockerActivity activity, Theme2 theme, String packageName) {
            this.packageName = packageName;
            // Starts equal to packageName; server themes get it rewritten by
            // convertPackageNameToDynamic.
            this.dynamicPackageName = packageName;
            this.theme = theme;
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            Boolean result;

            // A collected activity gives a null result, which onPostExecute ignores.
            if (activityRef.get() == null) {
                result = null;
            } else {
                final Application application = Application.getInstance();
                // This may take some time.
                if (ThemeManager.isServerTheme(packageName)) {
                    // Any exception, including a failed cast to FileBackedServerTheme, ends the
                    // task with FALSE.
                    try {
                        final FileBackedServerTheme serverTheme = (FileBackedServerTheme) theme;
                        resourceResolver = new ReflectionResourceResolver(
                                application, serverTheme.getResDir());
                        // The dex file path has path separator characters replaced by file
                        // separators before loading.
                        classLoader = new ReflectionClassLoader(application,
                                serverTheme.getDexFile().getPath().replace(File.pathSeparatorChar, File.separatorChar));
                        dynamicPackageName = convertPackageNameToDynamic(packageName);
                    } catch (Exception e) {
                        Logger.debug(TAG, e.getMessage());
                        return Boolean.FALSE;
                    }
                } else {
                    // Other themes use the shared ViewBindingClassLoader, initialized with the
                    // application.
                    classLoader = ViewBindingClassLoader.getInstance();
                    ((ViewBindingClassLoader) classLoader).init(application);
                }
                result = Boolean.TRUE;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Null means the activity was gone in the background step.
            if (success == null) {
                return;
            }

            final LockerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            // Clears the activity's task reference so a later change can start a new load.
            activity.themeLoadTask = null;
            // Results for a package the activity no longer wants are dropped; a failure resets to
            // the default background.
            if (packageName.equals(activity.dynamicThemeName)) {
                if (success) {
                    activity.loadDynamicBackgroundView(classLoader, resourceResolver, dynamicPackageName);
                } else {
                    activity.resetToDefaultBackground();
                }
            }
        }

        /**
         * Uses the last two dot parts: "p.q.dynamictheme.snow" gives
         * "com.evririo.snow.dynamictheme", and "p.q.winter.snow" gives
         * "com.evririo.winter.snow.dynamictheme"; a name failing the checks gives null and is
         * logged.
         */
        private String convertPackageNameToDynamic(String packageName) {
            String result = null;
            if (ThemeManager.isServerTheme(packageName) &&
                    ThemeManager.isValidPackage(packageName)) {
                final String[] parts = packageName.trim().split("\\.");
                String secondPart = parts[parts.length - 1];
                String firstPart = parts[parts.length - 2];

                if ("dynamictheme".equals(firstPart)) {
                    result = "com.evririo." + secondPart + ".dynamictheme";
                } else {
                    result = "com.evririo." + firstPart + "." + secondPart + ".dynamictheme";
                }
            } else {
                Logger.error(TAG, "convertPackageNameServerToDynamic() called with wrong package name: " + packageName);
            }
            return result;
        }
    }

    /**
     * Task for theme sharing
     */
    private static final class ThemeShareTask extends AsyncTask<Void, Void, File> {
        /**
         * Store details link format with %s replaced by the theme package.
         */
        private final String shareUrlFormat = "https://play.google.com/store/apps/details?id=%s";
        private final int score; // best user score
        private final String shareUrl; // link to share with
        private final Bitmap thumbnail; // thumbnail taken from screen
        private final String gameName; // game name to use in share intent

        /**
         * The share link is built at construction, on the calling thread, from the current theme's
         * package.
         */
        private ThemeShareTask(int score, String gameName, Bitmap thumbnail) {
            this.score = score;
            this.shareUrl = String.format(shareUrlFormat, getThemePackageUrl());

            this.thumbnail = thumbnail;
            this.gameName = gameName;
        }

        private String getThemePackageUrl() {
            return Application.getInstance().getThemeManager().getCurrentTheme().getPackageName();
        }

        @Override
        protected File doInBackground(Void... arg0) {
            // The screenshot is written off the UI thread.
            return saveScreenshot(thumbnail);
        }

        @Override
        protected void onPostExecute(File result) {
            // The saved file becomes a content URI; the chooser needs FLAG_ACTIVITY_NEW_TASK
            // because it starts from the application context.
            super.onPostExecute(result);
            final Context context = Application.getInstance();
            Uri themeImageUri = AppUtils.getFileUri(result, context);

            Intent sendIntent = buildShareIntent(score, shareUrl, themeImageUri);
            GA.getInstance(context).reportThemeShare(gameName, shareUrl);

            Intent chooser = Intent.createChooser(sendIntent, context.getString(R.string.dynamic_theme_share_chooser_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        }

        private File saveScreenshot(Bitmap screenshotBitmap) {
            // Uses a fixed file name in the external storage root and deletes the old file first;
            // write errors are logged and the file is returned either way.
            File imageFile = new File(Environment.getExternalStorageDirectory() + "/screenshot_theme.jpg");
            imageFile.delete();
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(imageFile);
                // JPEG at quality 85.
                screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
            } catch (Exception e) {
                Logger.debug(TAG, e.getMessage());
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        Logger.debug(TAG, e.getMessage());
                    }
                }
            }

            return imageFile;
        }

        private Intent buildShareIntent(int highScore, String link, Uri themeImageUri) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("image/*");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, Application.getInstance().getString(R.string.dynamic_theme_share_subject));
            String msg = String.format(Application.getInstance().getString(R.string.dynamic_theme_image_share_text),
                    highScore, this.gameName, link);
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            sendIntent.putExtra(Intent.EXTRA_STREAM, themeImageUri);
            return sendIntent;
        }
    }

    /**
     * Activity result that arrived before the plugins were initialized
     */
    class PendingActivityResult {
        /**
         * Holds one result until ResumeTasksRunnable replays it.
         */
        int requestCode;
        int resultCode;
        Intent resultData;

        PendingActivityResult(int requestCode, int resultCode, Intent resultData) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.resultData = resultData;
        }
    }

    class ResumeTasksRunnable implements Runnable {

        /**
         * Waits for the slider layout with a linearly growing delay, (retry + 1) × 100 ms, for up
         * to 50 retries: 100 + 200 + … + 5,000 = 127,500 ms before giving up.
         */
        private static final int RETRY_DELAY_MS = 100;
        private static final int RETRY_LIMIT = 50;

        /**
         * Kept on the instance, so the same runnable rescheduled counts its own retries.
         */
        private int retryCount = 0;

        @Override
        public void run() {
            if (!drawController.getSliderPanel().isLayoutDone()) {
                if (retryCount < RETRY_LIMIT) {
                    Logger.debug(TAG, "rescheduling OnResumeTasks: retry=" + retryCount);
                    ExecutorsController.INSTANCE.SCHEDULED_EXECUTOR.schedule(
                            this,
                            (retryCount + 1) * RETRY_DELAY_MS, // progressive linear retry
                            TimeUnit.MILLISECONDS);
                    retryCount++;
                } else {
                    Logger.debug(TAG, "rescheduling OnResumeTasks - cancelled ");
                }
                return;
            }

            // Only one run initializes at a time; a concurrent run returns at once.
            if (!initializing.compareAndSet(false, true)) {
                Logger.debug(TAG, "initializing is not done while got initialize request");
                return;
            }

            try {
                ((CustomizationManager) CustomizationManager.getInstance(getApplicationContext())).commitPendingParams();

                LockerActivity.this.getIntent();

                // Set before the replay, so onActivityResult takes its handling branch instead of
                // storing the result again; pendingResult is cleared first.
                pluginsInitialized.set(true);

                if (pendingResult != null) {
                    final int requestCode = pendingResult.requestCode;
                    final int resultCode = pendingResult.resultCode;
                    final Intent resultData = pendingResult.resultData;
                    pendingResult = null;
                    onActivityResult(requestCode, resultCode, resultData);
                }
            } finally {
                // Runs even when a step above throws: releases the guard, requests a GC, then runs
                // and clears the one-shot callback on this thread.
                initializing.set(false);
                Runtime.getRuntime().gc();

                if (afterResumeCallback != null) {
                    afterResumeCallback.run();
                    afterResumeCallback = null;
                }
            }
        }
    }

    public enum PluginViewType {
        Slider,
        @Deprecated
        Carousel
    }

    /**
     * State shared between LockerActivity instances.
     */
    private static class StaticActivityState {

        // The current LockerActivity instance
        public static LockerActivity currentActivity;

        /**
         * Indicates whether the Locker activity is currently visible to user
         */
        public static boolean lockerVisible = false;

        /**
         * Indicates whether the Locker activity is currently in the foreground.
         */
        public static boolean lockerForeground = false;

        // Set while the activity is resumed.
        public static boolean resumeFlag = false;

        /**
         * TimeTickReceiver
         */
        public static TimeTickReceiver webViewReceiver = null;

        /**
         * Cached background, restored when the dynamic theme is abandoned
         */
        private static Drawable cachedBackground = null;
    }

    /**
     * Dialog with no cancel button: OK turns the locker off through updateLockerState and finishes
     * the activity, and its description comes from the force_disable_message preference or a
     * default string.
     */
    private final class ForceDisableDialog extends GuideDialog {
        private ForceDisableDialog(Context context) {
            super(context);
            cancelButtonVisible = false;
        }

        @Override
        protected String getTitle(Context context) {
            return context.getString(R.string.force_disable_dialog_title);
        }

        @Override
        protected void onOkClicked(Context context) {
            ((Application) LockerActivity.this.getApplicationContext())
                    .updateLockerState(false, false, false, null);
            LockerActivity.this.finish();
        }

        @Override
        protected String getNextButtonText(final Context context) {
            return context.getString(R.string.ls_dismiss_button_label);
        }

        @Override
        protected String getDescription(final Context context) {
            return mPreferences.getString("force_disable_message",
                    context.getString(R.string.force_disable_dialog_default_message));
        }
    }
}

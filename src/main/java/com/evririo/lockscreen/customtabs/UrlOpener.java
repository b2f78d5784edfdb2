package com.evririo.lockscreen.customtabs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsCallback;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.statistics.BrowserIdResolver;
import com.evririo.lockscreen.utils.Logger;

import java.util.List;

/**
 * Uses Custom Tabs, when available and suitable, to open URLs.
 */
public class UrlOpener {

    protected static final String TAG = UrlOpener.class.getSimpleName();

    private final PackageManager packageManager;

    protected final Context context;

    private final CustomTabsConnection.TransitionAnimations startAnimations;
    private final CustomTabsConnection.TransitionAnimations exitAnimations;
    protected UrlOpenListener listener;

    /**
     * A basic constructor, using the context's {@link PackageManager}.
     * @param context The context used to open URLs.
     * @param isReversed Selects the slide animations instead of the fade ones.
     */
    public UrlOpener(@NonNull Context context, boolean isReversed) {
        this(context, context.getPackageManager(), isReversed);
    }

    UrlOpener(@NonNull Context context, @NonNull PackageManager pm, boolean isReversed) {
        this.context = context;
        this.packageManager = pm;

        // Reversed: the tab slides in from the left on open and slides out to the left on exit;
        // otherwise both directions fade.
        if (isReversed) {
            startAnimations =
                    new CustomTabsConnection.TransitionAnimations(R.anim.slide_to_right, R.anim.fade_out);
            exitAnimations =
                    new CustomTabsConnection.TransitionAnimations(R.anim.fade_in, R.anim.slide_out_to_left);
        } else {
            startAnimations =
                    new CustomTabsConnection.TransitionAnimations(R.anim.fade_in, R.anim.fade_out);
            exitAnimations =
                    new CustomTabsConnection.TransitionAnimations(R.anim.fade_in, R.anim.fade_out);
        }
    }

    private static Intent createViewIntent(Uri uri) {
        // NEW_TASK is needed because context may be a non-Activity context, such as a service or
        // the application.
        return new Intent(Intent.ACTION_VIEW, uri).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public final void openUrlString(@NonNull String url) {
        openUrl(Uri.parse(url));
    }

    /**
     * Resolves the activity that handles the given {@link Uri} and opens it there, using Custom
     * Tabs when that activity's package supports them.
     */
    public void openUrl(@NonNull Uri uri) {
        Logger.logFormatted(TAG, "openItem: url=%s", uri);
        onBeforeOpen(uri);
        Intent intent = createViewIntent(uri);
        ActivityInfo activity;
        // When no default handler is set, Android resolves to its chooser, a "ResolverActivity",
        // which counts here as no choice.
        ResolveInfo resolvedActivity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolvedActivity != null && !resolvedActivity.activityInfo.name.contains("ResolverActivity")) {
            activity = resolvedActivity.activityInfo;
        } else {
            // With no default, prefer a package containing "chrome", otherwise the first
            // candidate.
            List<ResolveInfo> availableBrowsers = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            if (availableBrowsers.isEmpty()) {
                activity = null;
            } else {
                activity = findChromeActivity(availableBrowsers);
                if (activity == null) {
                    activity = availableBrowsers.get(0).activityInfo;
                }
            }
        }

        boolean openedInChromeTabs;
        // Nothing resolved: the implicit intent is handed to the system unchanged and the browser
        // code is built from a null activity.
        if (activity == null) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Logger.logFormatted(TAG, "openItem: no activity for url=%s", uri);
                return;
            }
            openedInChromeTabs = false;
        } else if (CustomTabsPackages.isCustomTabsSupportedForCurrentDevice(context, activity.applicationInfo.packageName)) {
            openInTabs(uri, activity.applicationInfo.packageName);
            openedInChromeTabs = true;
        } else {
            String packageName = activity.applicationInfo.packageName;
            intent.setComponent(new ComponentName(packageName, activity.name));
            context.startActivity(intent);
            openedInChromeTabs = false;
        }
        // Listeners are notified for every path that starts an activity, including the unresolved one.
        onOpened(uri, BrowserIdResolver.getBrowserCode(activity, openedInChromeTabs));
    }

    @Nullable
    private ActivityInfo findChromeActivity(List<ResolveInfo> availableBrowsers) {
        if (availableBrowsers != null) {
            for (ResolveInfo availableBrowser : availableBrowsers) {
                // Substring match, so any package name containing "chrome" qualifies; the first
                // one in list order wins.
                if (availableBrowser.activityInfo.packageName.contains("chrome")) {
                    return availableBrowser.activityInfo;
                }
            }
        }
        return null;
    }

    /**
     * A method called before the URL is dispatched.
     * @param uri The URL that is being opened.
     */
    protected void onBeforeOpen(@NonNull Uri uri) {
    }

    /**
     * A method called after the URL is dispatched. Used to report the
     * browser which handles the request.
     *
     * @param uri The URL that is being opened.
     */
    @CallSuper
    protected void onOpened(@NonNull Uri uri, String browserCode) {
        if (listener != null) {
            listener.onUrlOpened(browserCode);
        }
    }

    /**
     * The uri is not inspected; prefetching depends only on a provider being installed.
     */
    private boolean canPrefetch(@NonNull Uri uri) {
        return isCustomTabsSupported();
    }

    private CustomTabsIntent buildCustomTabsIntent() {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        CustomTabsConnection.applyCustomization(builder, context, startAnimations, exitAnimations);
        return builder.build();
    }

    /**
     * Attempt to prefetch the resources which the given {@link Uri} would comprise.
     */
    public void mayLaunch(@NonNull Uri uri) {
        if (canPrefetch(uri)) {
            CustomTabsConnection.CustomTabsSessionLauncher customTabsSessionLauncher = getTabsLauncher();
            Logger.logFormatted(TAG, "mayLaunchUrl: url=%s launcher=%s", uri, customTabsSessionLauncher);
            // No launcher when no activity is available; prefetching is then silently skipped.
            if (customTabsSessionLauncher != null) {
                customTabsSessionLauncher.mayLaunch(uri);
            }
        }
    }

    /**
     * @return Whether the device has a package which supports the
     * new Android Custom Tabs functionality
     */
    protected boolean isCustomTabsSupported() {
        return CustomTabsPackages.findPackageName(context) != null;
    }

    /**
     * Opens the given URI inside a Custom Tabs UI.
     */
    private void openInTabs(@NonNull Uri uri, @Nullable String packageName) {
        CustomTabsConnection.CustomTabsSessionLauncher customTabsSessionLauncher = getTabsLauncher();
        Logger.logFormatted(TAG, "openInTabs: launcher=%s", customTabsSessionLauncher);
        if (customTabsSessionLauncher != null) {
            customTabsSessionLauncher.launch(uri, packageName, startAnimations, exitAnimations);
        } else {
            // Session-less fallback: the Custom Tabs intent is built and started by hand so it can
            // run from a non-Activity context.
            CustomTabsIntent customTabsIntent = buildCustomTabsIntent();

            Intent intent = customTabsIntent.intent;
            // NEW_TASK because context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            intent.setPackage(packageName);
            // Passing startAnimationBundle keeps the configured start animation on this path too.
            ContextCompat.startActivities(context, new Intent[] {intent}, customTabsIntent.startAnimationBundle);
        }
    }

    @Nullable
    private CustomTabsConnection.CustomTabsSessionLauncher getTabsLauncher() {
        CustomTabsConnection.CustomTabsSessionLauncher launcher = null;
        Activity activity = getActivityForTabs();
        if (activity != null) {
            // A launcher with a fresh callback is requested on every call, and only when an
            // activity exists.
            launcher = Application.getInstance().getCustomTabsLauncher(activity, new CustomTabsCallback());
        }
        Logger.logFormatted(TAG, "getActivityForCustomTabs: activity=%s context=%s launcher=%s",
                activity, context, launcher);
        return launcher;
    }

    /**
     * A method intended for subclasses that may require a specific activity for this
     * opener to use.
     * @return The context if it is an activity, otherwise the current locker activity,
     * or null if there is none.
     */
    @Nullable
    protected Activity getActivityForTabs() {
        Activity activity;

        // Prefer the opener's own context; otherwise fall back to the current locker activity,
        // which may be null.
        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = LockerActivity.getCurrentActivity();
        }

        return activity;
    }

    public void setListener(UrlOpenListener listener) {
        this.listener = listener;
    }

    public interface UrlOpenListener {
        void onUrlOpened(String browserCode);

        boolean isReportEnabled();
    }
}

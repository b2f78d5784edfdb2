/*
 * Routes activity launches and notification actions through the lock screen so they run only when
 * the keyguard allows. Each notification action intent is swapped for an intent to LockerActivity
 * that carries a slot index. handlePiAfterUnlock later maps that index back to the original
 * PendingIntent through a list of weak references and sends it, through
 * SplashDismissKeyguardActivity when splash dismissal applies and directly otherwise. Under a
 * secure keyguard, startActivityConsideringKeyguard instead saves the intent's data URI in shared
 * preferences, and runIntentOnUnlock opens that URI and clears it. Slot indices mean something
 * only inside one instance's list, so wrapping and lookup must use the same handler.
 */
package com.evririo.lockscreen.appservices;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.CameraActivity;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.PreferencesActivity;
import com.evririo.lockscreen.SplashDismissKeyguardActivity;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.background.BackgroundPickerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.gallery.picker.GalleryActivity;
import com.evririo.lockscreen.plugins.search.SearchActivity;
import com.evririo.lockscreen.plugins.search.YahooSearchActivity;
import com.evririo.lockscreen.plugins.statusbarnotifications.NotificationViewUtils;
import com.evririo.lockscreen.security.DeviceLockState;
import com.evririo.lockscreen.security.SecurityPreferencesActivity;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Preconditions;
import com.brilerex.plugin.MainWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KeyguardIntentHandler implements AppService {

    public static final String TAG = KeyguardIntentHandler.class.getSimpleName();

    /**
     * Activity class names that isIncluded accepts outright, before any exclusion check. Entries
     * are compared with the full class name of the component the intent resolves to.
     */
    private static final List<String> includedActivities = Arrays.asList(
            CameraActivity.class.getName(),
            SecurityPreferencesActivity.class.getName(),
            SearchActivity.class.getName(),
            BackgroundPickerActivity.class.getName(),
            BackgroundPickerActivity.class.getName(),
            SearchActivity.class.getName(),
            PreferencesActivity.class.getName(),
            MainWebViewActivity.class.getName(),
            YahooSearchActivity.class.getName(),
            GalleryActivity.class.getName()
    );

    private final Application application;
    private final PackageManager packageManager;
    private final String packageName;
    private final SharedPreferences preferences;

    /**
     * Slot table for request codes: an entry's index is both the PendingIntent request code and
     * the extra stored in the wrapping intent. Weak references let a slot free up once nothing
     * else holds the original PendingIntent.
     */
    private final List<WeakReference<PendingIntent>> pendingIntents = new ArrayList<>();
    /**
     * Holds strong references to each notification's original action intents. This keeps their
     * slots in pendingIntents occupied until releaseNotificationActions removes the notification.
     */
    private final Map<Notification, List<PendingIntent>> notificationIntents = new HashMap<>();

    /**
     * Takes its dependencies directly; the package constructor below derives all four from the
     * Application.
     */
    private KeyguardIntentHandler(Application application,
                                  PackageManager packageManager,
                                  String packageName,
                                  SharedPreferences preferences) {
        this.application = application;
        this.packageManager = packageManager;
        this.packageName = packageName;
        this.preferences = preferences;
    }

    KeyguardIntentHandler(Application application) {
        this(application, application.getPackageManager(), application.getPackageName(),
                PreferenceManager.getDefaultSharedPreferences(application));
    }

    /**
     * Rewrites each action in place so that tapping it opens LockerActivity first. Actions without
     * a PendingIntent, or that accept free-form remote input, are left untouched, so inline
     * replies still go straight to their sender.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void transformNotificationActions(Context context,
                                             @NonNull Notification notification) {
        if (notification.actions == null || notification.actions.length == 0) {
            return;
        }
        for (android.app.Notification.Action action : notification.actions) {
            PendingIntent pendingIntent = action.actionIntent;
            boolean hasRemoteInput = NotificationViewUtils.allowsFreeFormInput(action);
            boolean hasPendingIntent = pendingIntent != null;
            Logger.logFormatted(TAG, "transformNotificationActions: notification=%s action=%s, hasRemoteInputs=%b, " +
                    "hasPendingIntent=%b", notification, action, hasRemoteInput, hasPendingIntent);
            if (!hasPendingIntent || hasRemoteInput) {
                continue;
            }
            List<PendingIntent> pendingIntentList;
            // Looks up the notification's list and stores an empty one on the first miss; the
            // second pass then finds it, so the loop runs at most twice.
            while (true) {
                pendingIntentList = notificationIntents.get(notification);
                if (pendingIntentList != null) {
                    break;
                }
                notificationIntents.put(notification, new ArrayList<>());
            }
            // The original is held strongly here before wrapping; without this its weak slot could
            // be cleared and findPendingIntent would return null.
            pendingIntentList.add(pendingIntent);
            action.actionIntent = wrapWithUnlockIntent(context, pendingIntent, null);
        }
    }

    /**
     * Builds an intent for LockerActivity whose extra is the slot index from getRequestCode. The
     * same index is the request code, so wrappers for different live originals are distinct
     * PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier wrapper that used the same, now
     * reused, slot.
     */
    @NonNull
    private PendingIntent wrapWithUnlockIntent(@NonNull Context context,
                                               @NonNull PendingIntent piAfterUnlock,
                                               @Nullable Intent intentAfterUnlock) {
        Intent i = new Intent("com.evririo.lockscreen.action_PI_AFTER_UNLOCK");
        i.setClassName(context, LockerActivity.class.getName());
        int code = getRequestCode(piAfterUnlock);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("com.evririo.lockscreen.extra_PI_AFTER_UNLOCK", code);
        i.putExtra("com.evririo.lockscreen.extra_INTENT_AFTER_UNLOCK", intentAfterUnlock);
        i.putExtra("interstitial_soft_pause_extras_key", true);
        return PendingIntent.getActivity(context, code, i, PendingIntent.FLAG_CANCEL_CURRENT);
    }

    /**
     * Drops only the strong references; a slot becomes reusable after its original is garbage
     * collected, and is then overwritten or trimmed.
     */
    public void releaseNotificationActions(Notification notification) {
        notificationIntents.remove(notification);
    }

    /**
     * Returns the lowest slot whose reference has been cleared, or appends a new slot. Example:
     * with slots [A, cleared, B], trimming keeps all three because B is live, the loop stops at 1,
     * and B keeps index 2. With [A, cleared], trimming leaves [A] and the new entry gets index 1.
     */
    private int getRequestCode(@NonNull PendingIntent pi) {
        trimPendingIntents();
        final int size = pendingIntents.size();
        int i;
        for (i = 0; i < size; ++i) {
            PendingIntent allocatedPi = pendingIntents.get(i).get();
            if (allocatedPi == null) {
                break;
            }
        }
        // reuse a freed slot in place so the codes of later entries stay valid
        if (i < size) {
            pendingIntents.set(i, new WeakReference<>(pi));
        } else {
            pendingIntents.add(i, new WeakReference<>(pi));
        }
        Logger.logFormatted(TAG, "getRequestCode: pi=%s, freePos=%d", pi, i);
        return i;
    }

    /**
     * Removes cleared references from the tail only and stops at the last live one, so the index
     * of a live entry never shifts.
     */
    private void trimPendingIntents() {
        for (int i = pendingIntents.size() - 1; i >= 0; --i) {
            if (pendingIntents.get(i).get() != null) {
                break;
            }
            pendingIntents.remove(i);
        }
        Logger.logFormatted(TAG, "trimPendingIntents: pendingIntents.size()=%d", pendingIntents.size());
    }

    /**
     * Returns false only when the intent lacks the unlock action. Any unlock intent counts as
     * consumed, even when its slot is empty or stale. A found original is sent with request code 0
     * plus any carried intent.
     */
    public boolean handlePiAfterUnlock(Intent intent, Context context) {
        if (!"com.evririo.lockscreen.action_PI_AFTER_UNLOCK".equals(intent.getAction())) {
            return false;
        }
        PendingIntent pi = findPendingIntent(intent);
        if (pi == null) {
            Logger.i(TAG, "handlePiAfterUnlock - didn't find original pending intent");
            return true;
        }
        Intent intentAfterUnlock = intent.getParcelableExtra("com.evririo.lockscreen.extra_INTENT_AFTER_UNLOCK");
        sendPendingIntentConsideringKeyguard(pi, 0, intentAfterUnlock);
        return true;
    }

    @Nullable
    public PendingIntent findPendingIntent(Intent intent) {
        // The -1 default sends a missing extra to the null result; an index past the list or a
        // cleared reference also yields null.
        int i = intent.getIntExtra("com.evririo.lockscreen.extra_PI_AFTER_UNLOCK", -1);
        return (i >= 0 && i < pendingIntents.size()) ? pendingIntents.get(i).get() : null;
    }

    /**
     * Passing allowed=true skips the inclusion check, so the splash route depends only on
     * shouldUseSplashDismiss.
     */
    public void startActivityConsideringKeyguard(@NonNull Context context, @NonNull Intent intentAfterUnlock) {
        Logger.logFormatted(TAG, "startActivityConsideringKeyguard: intent=[%s]", intentAfterUnlock);
        if (canStartActivityNow(intentAfterUnlock, true)) {
            dismissKeyguardWithSplash(context, intentAfterUnlock, null);
        } else {
            handleKeyguardLocked(context, intentAfterUnlock);
        }
    }

    /**
     * On the splash route SplashDismissKeyguardActivity dismisses the keyguard before the
     * PendingIntent is sent. Otherwise AppUtils sends it at once with the given code and intent.
     */
    public void sendPendingIntentConsideringKeyguard(@NonNull PendingIntent pi, int requestCode, @Nullable Intent intentAfterUnlock) {
        Application context = application;
        Logger.logFormatted(TAG, "sendPendingIntentConsideringKeyguard: pendingIntent=[%s] code=%d intent=[%s]",
                pi, requestCode, intentAfterUnlock);
        if (shouldUseSplashDismiss()) {
            SplashDismissKeyguardActivity.startWithPendingIntent(context, pi, requestCode, intentAfterUnlock);
        } else {
            AppUtils.sendPendingIntentSafe(context, pi, requestCode, intentAfterUnlock);
        }
    }

    /**
     * Without an intent, the splash activity only dismisses the keyguard and launches nothing
     * afterwards.
     */
    public void dismissKeyguardWithSplash(Context context, @Nullable Intent intentAfterUnlock,
                                          @Nullable Bundle options) {
        Logger.logFormatted(TAG, "dismissKeyguardWithSplash: intent=[%s] options=[%s]", intentAfterUnlock, options);
        if (intentAfterUnlock != null) {
            SplashDismissKeyguardActivity.startWithIntent(context, intentAfterUnlock, options);
        } else {
            SplashDismissKeyguardActivity.start(context);
        }
    }

    /**
     * Under a restricted-input keyguard the intent is not started. Only its data URI is saved for
     * runIntentOnUnlock, so an intent without data is dropped, and the current LockerActivity is
     * finished. Otherwise the intent starts immediately, with the transition animation suppressed
     * when the context is an activity.
     */
    private void handleKeyguardLocked(@NonNull Context context, @NonNull Intent intentAfterUnlock) {
        KeyguardManager km = (KeyguardManager) application.getSystemService(Context.KEYGUARD_SERVICE);
        if (Preconditions.checkNotNull(km).inKeyguardRestrictedInputMode()) {
            SharedPreferences.Editor edit = preferences.edit();
            if (intentAfterUnlock.getData() != null) {
                edit.putBoolean("resendIntention", true);
                edit.putString("intentionUri", intentAfterUnlock.getData().toString());
            }
            edit.apply();
            LockerActivity la = LockerActivity.getCurrentActivity();
            if (la != null) {
                la.finish();
            }
        } else {
            // no lock
            AppUtils.startIntentSafely(context, intentAfterUnlock);
            if (context instanceof Activity) {
                ((Activity) context).overridePendingTransition(0, 0);
            }
        }
    }

    public void runIntentOnUnlock() {
        runIntentOnUnlockLegacy();
    }

    /**
     * Acts only when handleKeyguardLocked saved a URI. It brings LockerActivity forward first,
     * then opens the URI in MainWebViewActivity. When load_in_native_browser is true (also the
     * default) it uses that activity's launch-intent builder; otherwise it builds a direct intent
     * with the URL in the extras. The stored keys are removed at the end, so each saved URI opens
     * once.
     */
    private void runIntentOnUnlockLegacy() {
        Context application = this.application;
        SharedPreferences preferences = this.preferences;
        final boolean haveIntent = preferences.getBoolean("resendIntention", false);
        boolean useNativeBrowserForLinks = preferences.getBoolean("load_in_native_browser", true);
        Logger.logFormatted(TAG, "runIntentOnUnlockLegacy: haveIntent=%b", haveIntent);
        if (!haveIntent) {
            return;
        }
        Intent i = new Intent(application, LockerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        application.startActivity(i);

        final String uriString = preferences.getString("intentionUri", "");
        if (useNativeBrowserForLinks) {
            Intent original = new Intent(Intent.ACTION_VIEW);
            original.setData(Uri.parse(uriString));
            final boolean ignoreAgent = true;
            i = MainWebViewActivity.buildLaunchIntent(original, ignoreAgent, application);
        } else {
            Resources rm = application.getResources();
            i = new Intent(application, MainWebViewActivity.class);
            i.setData(Uri.parse(uriString));
            i.putExtra(rm.getString(R.string.msg_action_url_param_name), uriString);
            i.putExtra("isExternal", true);
        }
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        AppUtils.startIntentSafely(application, i);
        clearResendIntention();
    }

    private void clearResendIntention() {
        SharedPreferences.Editor edit = preferences.edit();
        edit.remove("resendIntention");
        edit.remove("intentionUri");
        // Removing this key also resets the browser choice, which then reads as its default true
        // on the next run.
        edit.remove("load_in_native_browser");
        edit.apply();
    }

    /**
     * True only when splash dismissal applies and the intent is included. With allowed true the
     * intent itself is never examined.
     */
    public boolean canStartActivityNow(@Nullable Intent intent, boolean allowed) {
        boolean shouldUseSplash = shouldUseSplashDismiss();
        boolean included = isIncluded(intent, allowed);
        return shouldUseSplash && included;
    }

    /**
     * All five conditions must hold: Android O or later, the config flag off, the dismiss setting
     * on, the native security key setting off, and the device locked by its own security.
     */
    private boolean shouldUseSplashDismiss() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !AppUtils.isConfigFlagEnabled()
                && Application.getInstance().getSettings().dismissSettings.enabled.get()
                && !isNativeSecurityKeyEnabled()
                && DeviceLockState.isNativeDeviceLocked();
    }

    /**
     * The key name comes from a string resource, and an absent value reads as false.
     */
    private boolean isNativeSecurityKeyEnabled() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
        final String nativeKey = application.getString(R.string.setting_use_native_security_key);
        return preferences.getBoolean(nativeKey, false);
    }

    /**
     * Delegates to the LockerActivity currently on screen; without one, nothing is dismissed.
     */
    public void dismissKeyguard() {
        LockerActivity la = LockerActivity.getCurrentActivity();
        if (la != null) {
            la.handleDismissKeyguard();
        } else {
            Logger.i(TAG, "dismissKeyguard - cannot dismiss");
        }
    }

    /**
     * Uses allowed=false, so only intents that resolve to an included activity lead to dismissal.
     * The isIncluded value computed first is only logged.
     */
    public void considerDismissKeyguard(@Nullable Intent intent) {
        boolean isIncluded = isIncluded(intent, false);
        Logger.logFormatted(TAG, "considerDismissKeyguard: intent=%s isIncluded=%s", intent, isIncluded);
        if (canStartActivityNow(intent, false)) {
            dismissKeyguard();
        }
    }

    // the emergency dialer, the permissions screen, the secure camera and this app's own activities are excluded
    private boolean isExcludedActivity(@Nullable Intent intent) {
        // A null intent is not excluded, but isIncluded rejects null before it ever reaches this
        // check.
        if (intent == null) {
            return false;
        }

        boolean shouldBeExcluded = false;

        ComponentName component = intent.resolveActivity(packageManager);
        if (component != null) {
            if (component.getShortClassName().equals(".EmergencyDialer")) {
                shouldBeExcluded = true;
            } else if (component.getShortClassName().equals(".utils.permissions.PermissionsActivity")) {
                shouldBeExcluded = true;
            } else if (MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA_SECURE.equals(intent.getAction())) {
                shouldBeExcluded = true;
            } else {
                // Any other activity in this app's own package is excluded; outside components are
                // not.
                shouldBeExcluded = packageName.equals(component.getPackageName());
            }
        }
        return shouldBeExcluded;
    }

    /**
     * Checks run in order: allowed short-circuits to true, null or unresolvable intents are
     * rejected, the inclusion list wins over exclusion, and any other activity counts unless
     * excluded. Example: an intent resolving to PreferencesActivity in this package is included,
     * although isExcludedActivity would exclude it by package.
     */
    private boolean isIncluded(@Nullable Intent intent, boolean allowed) {
        if (allowed) {
            return true;
        } else if (intent == null) {
            return false;
        } else {
            ComponentName componentName = intent.resolveActivity(packageManager);
            if (componentName == null) {
                return false;
            }
            String component = componentName.getClassName();
            Logger.logFormatted(TAG, "isIncluded?: componentName=%s", componentName);
            if (getIncludedActivities().contains(component)) {
                Logger.logFormatted(TAG, "isIncluded - by inclusion list: componentName=%s", componentName);
                // in no case we can exclude them
                return true;
            }
            return !isExcludedActivity(intent);
        }
    }

    @NonNull
    private List<String> getIncludedActivities() {
        return includedActivities;
    }
}

/*
 * Switches the app's handling of screen and lock events on and off. Registering installs a
 * ScreenBroadCastReciever for screen, user-present, locker-finish and cover events, replays
 * screen-off if the screen is already off, and takes a KeyguardLock below Android M. It also
 * watches the double-tap-power camera setting and passes changes to the receiver. Unregistering
 * removes the receiver and observer and, unless a client turned it off, re-enables the keyguard.
 * Because the receiver field serves as the registered flag, repeated register calls do not add a
 * second receiver.
 */
package com.evririo.lockscreen.manager;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.ScreenBroadCastReciever;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.google.common.base.Supplier;

public class SystemEventsManager {

    private static final String TAG = SystemEventsManager.class.getSimpleName();

    private final Context mContext;
    private ScreenBroadCastReciever screenReceiver;
    private KeyguardManager.KeyguardLock keyguardLock;
    /**
     * True only when both the platform flag and the app setting allow the camera gesture. It gates
     * observer registration and each per-change check.
     */
    private final Supplier<Boolean> cameraGestureEnabled = SingleUseSupplier.of(this::isCameraGestureSupported);
    private CameraGestureObserver cameraObserver;
    /**
     * Defaults to true, so unregistering re-enables the keyguard unless a client turns this off
     * first.
     */
    private boolean reenableKeyguard = true;

    public SystemEventsManager(Context context) {
        mContext = context;
    }

    public void setReenableKeyguard(boolean reenableKeyguard) {
        this.reenableKeyguard = reenableKeyguard;
    }

    public void registerSystemEvents(boolean register) {
        Logger.log(TAG, "registerSystemEvents: register=%b", register);
        if (register) {
            if (screenReceiver == null) {
                screenReceiver = new ScreenBroadCastReciever();
                // The receiver starts with the current gesture state; later changes arrive through
                // CameraGestureObserver.
                screenReceiver.setCameraGestureActive(isCameraDoubleTapEnabled(mContext));
                IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                filter.addAction("com.evririo.lockscreen.locker_finish");
                filter.addAction("com.lge.android.intent.action.ACCESSORY_COVER_EVENT");
                filter.addAction("android.intent.action.HALL_STATE");
                // SYSTEM_HIGH_PRIORITY places this receiver ahead of lower-priority receivers for
                // ordered broadcasts.
                filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
                mContext.registerReceiver(screenReceiver, filter);
                // A screen-off that happened before registration would not be delivered, so it is
                // passed to the receiver directly to match the current state.
                if (!AppUtils.isScreenInteractive()) {
                    screenReceiver.onReceive(mContext, new Intent(Intent.ACTION_SCREEN_OFF));
                }
                // On M and later keyguardLock stays null, so unregistering has nothing to
                // re-enable.
                boolean useKeyguardLock = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
                keyguardLock =useKeyguardLock ? createKeyguardLock(mContext) : null;
                Logger.log(TAG, "useKeyguardLock=%s mLock=%s", useKeyguardLock, keyguardLock);
                registerCameraObserver();
            }
        } else {
            if (screenReceiver != null) {
                mContext.unregisterReceiver(screenReceiver);
                screenReceiver = null;
                unregisterCameraObserver();
            }
            // Runs even when no receiver was registered, as long as a lock was created earlier,
            // because keyguardLock is never cleared here.
            if (keyguardLock != null && reenableKeyguard) {
                keyguardLock.reenableKeyguard();
            }
        }
    }

    /**
     * Returns null when the keyguard service is unavailable. The lock is first re-enabled, then
     * disabled only when Application.isDeviceSecured returns false.
     */
    private KeyguardManager.KeyguardLock createKeyguardLock(Context context) {
        KeyguardManager km = (android.app.KeyguardManager) context.getSystemService(android.content.Context.KEYGUARD_SERVICE);
        if (km == null) {
            return null;
        }
        KeyguardManager.KeyguardLock lock = km.newKeyguardLock("Evririo");
        lock.reenableKeyguard();
        if (!Application.isDeviceSecured(context, false)) {
            lock.disableKeyguard();
        }
        return lock;
    }


    private boolean isCameraGestureSupported() {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Read the platform flag for the double-tap-power camera gesture
                Resources systemResources = Resources.getSystem();
                // getIdentifier returns 0 when the resource is missing, and getBoolean then
                // throws. The catch turns that into false.
                int id = systemResources.getIdentifier("config_cameraDoubleTapPowerGestureEnabled", "bool", "android");
                enabled = systemResources.getBoolean(id);
            } catch (Exception ignore) {
            }
        }
        return enabled && Application.getInstance().getSettings().lockerSettings.cameraGesture.get();
    }

    private boolean isCameraDoubleTapEnabled(Context context) {
        boolean enabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The setting records whether the gesture is disabled. So a value of 0, or the default
            // 0 when it is absent, means the gesture is on.
            enabled = cameraGestureEnabled.get() && Settings.Secure.getInt(context.getContentResolver(),"camera_double_tap_power_gesture_disabled", 0) == 0;
        }
        return enabled;
    }

    /**
     * Callbacks run on the UI thread handler. Registering only when the gesture is supported and
     * no observer exists avoids duplicates.
     */
    private void registerCameraObserver() {
        if (cameraGestureEnabled.get() && cameraObserver == null) {
            cameraObserver = new CameraGestureObserver(ExecutorsController.INSTANCE.UI_THREAD);
            // With notifyForDescendants false, only changes to this exact setting URI are
            // delivered.
            mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor("camera_double_tap_power_gesture_disabled"), false, cameraObserver);
        }

    }

    private void unregisterCameraObserver() {
        if (cameraGestureEnabled.get() && cameraObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(cameraObserver);
            cameraObserver = null;
        }
    }

    private class CameraGestureObserver extends ContentObserver {

        public CameraGestureObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // A change arriving after unregistering is ignored because the receiver is gone.
            if (screenReceiver != null) {
                boolean isCameraDoubleTapEnabled = isCameraDoubleTapEnabled(mContext);
                Logger.d(TAG, "Camera gesture state changed: " + isCameraDoubleTapEnabled);
                screenReceiver.setCameraGestureActive(isCameraDoubleTapEnabled);
            }
        }
    }
}

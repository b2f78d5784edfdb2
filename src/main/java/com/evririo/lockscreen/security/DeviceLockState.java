/*
 * Static queries over keyguard and device-policy state, plus a sender for the unlock broadcast.
 * Each query fetches its system service afresh, from the given context or from the Application
 * singleton, and keeps nothing between calls. On API 23 and above the device-level KeyguardManager
 * checks are used; older versions fall back to the keyguard-level ones.
 */
package com.evririo.lockscreen.security;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.Logger;

/**
 * Encapsulates device lock state
 */
public class DeviceLockState {

    private static boolean securityEnabled = true;

    /**
     * Sends the unlock broadcast.
     */
    public static void broadcastUnlock(Context context, String string) {
        // The string only names the caller in the log; the broadcast carries no extras and no
        // target package.
        Logger.d("dana.security", string + " is ending an unlock broadcast");
        context.sendBroadcast(new Intent("com.evririo.lockscreen.security.unlock"));
    }

    /**
     * Answers whether a PIN, pattern or password guards the keyguard, using the caller's context
     * rather than the Application.
     */
    public static boolean isKeyguardSecure2(Context context) {
        final KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return km.isKeyguardSecure();
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isFingerprintDisabledByPolicy() {
        final DevicePolicyManager devicePolicyManager = (DevicePolicyManager) Application.getInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A null admin asks for the combined disabled features of all active device admins.
        final int disabledFeatures = devicePolicyManager.getKeyguardDisabledFeatures(null);
        // Bit test on the flag set, for example a mask with only the fingerprint bit set gives
        // true, and a mask of zero gives false.
        return (disabledFeatures & DevicePolicyManager.KEYGUARD_DISABLE_FINGERPRINT) != 0;
    }

    public static boolean isNativeDeviceLocked() {
        final KeyguardManager keyGuard = (KeyguardManager) Application.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
        final boolean isDeviceSecured;
        final boolean isDeviceLocked;
        // Greater than LOLLIPOP_MR1 means API 23 or later, where isDeviceSecure and isDeviceLocked
        // exist.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            isDeviceSecured = keyGuard.isDeviceSecure();
            isDeviceLocked = keyGuard.isDeviceLocked();
        } else {
            isDeviceSecured = keyGuard.isKeyguardSecure();
            isDeviceLocked = keyGuard.isKeyguardLocked();
        }
        Logger.logFormatted("dana.security", "isNativeDeviceCurrentlyLocked: isSecure=%s isLocked=%s",
                isDeviceSecured, isDeviceLocked);
        // Locked counts only when secure, so a swipe-only keyguard that is showing still returns
        // false.
        return isDeviceSecured && isDeviceLocked;
    }

    public static boolean isDeviceSecure() {
        final KeyguardManager keyGuard = (KeyguardManager) Application.getInstance().getSystemService(Context.KEYGUARD_SERVICE);

        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1
                ? keyGuard.isDeviceSecure() : keyGuard.isKeyguardSecure();
    }

}

package com.evririo.lockscreen.plugins.quicksettings.flashlight;

import android.content.Context;

import com.evririo.lockscreen.plugins.quicksettings.FlashlightController;

public interface FlashlightHandler {

    String TAG = FlashlightHandler.class.getSimpleName();


    /**
     * Both implementations toggle the flashlight. True means the handler now records it as on.
     */
    boolean turnOnFlashlight2(Context mContext);

    /**
     * Returns whether the flashlight is supported. The result is reported through supportCallback.
     */
    boolean applyFlashMode(final FlashlightController.FlashSupportCallback supportCallback);

    void releaseCamera();

    boolean isFlashAvailable();

    void resetAttempts();

    /**
     * True once two attempts have been counted, until resetAttempts is called.
     */
    boolean isMaxAttemptsReached();

    /**
     *
     * @return true if flashlight is on, false - off
     */
    boolean isFlashlightOn();

    /**
     * Stops listening to flashlight state changes.
     */
    void stopListening();

    /**
     * Being called whenever plugin is expanded
     */
    void reInitOnPluginExpand();

    /**
     * Being called when the plugin is ready; counts as an attempt.
     */
    void notifyPluginReady();

    /**
     * Being called whenever api 23+ flashlight permission is granted or not
     */
    void onPermissionChanged(boolean isPermissionGranted);
}

/*
 * Runs a quick-settings panel of Wi-Fi, airplane mode, sound mode, Bluetooth, search, selfie and
 * flashlight tiles. onClick changes system state, and a broadcast receiver plus a main-looper
 * Handler feed the resulting state back into the tiles through QuickSettingsBuilder.updateItem.
 * The constructor posts panel building and receiver registration to the UI thread, so the panel
 * and the toggle animations stay null until that runnable runs. A Wi-Fi or Bluetooth click sets a
 * pending flag that ignores repeat clicks until a state broadcast or a delayed normalize message
 * clears it; an enable click also keeps the busy animation up for at least 2400 ms. Sound-mode
 * clicks cycle normal, vibrate, silent and back to normal, then check afterwards that silent mode
 * really took effect.
 */
package com.evririo.lockscreen.plugins.quicksettings;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.evririo.lockscreen.CameraActivity;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.quicksettings.flashlight.FlashlightHandler;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.ui.touchHandling.ClickListener;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.permissions.PermissionChecker;
import com.evririo.lockscreen.utils.permissions.PermissionRequestReason;
import com.evririo.lockscreen.utils.permissions.PermissionsGroup;
import com.evririo.lockscreen.utils.preference.PreloadedDrawables;

/**
 * Controller that's responsible for building and handling
 * the Quick Settings Plugin layout and keeping it in sync with system state.
 */
public class QuickSettingsController implements Handler.Callback, ClickListener<View> {
	private static final String TAG = QuickSettingsController.class.getSimpleName();

	/**
	 * Message codes read by handleMessage. Before each is sent, any queued copy is removed with
	 * removeMessages, so at most one of each kind is pending.
	 */
	private static final int WIFI_STATE_NORMALIZE = 10;
	private static final int BLUETOOTH_STATE_NORMALIZE = 11;
	private static final int SOUND_MODE_SILENT_CHECK = 12;
	private static final int SOUND_MODE_STATE_NORMALIZE = 13;

	/**
	 * Wall-clock time in ms of the last enable click, or -1 when none is in flight. Only enabling
	 * sets it, so a disable never holds back the tile.
	 */
	private long lastWifiToggleTime = -1;
	private long lastBluetoothToggleTime = -1;
	// trying to restrict unregistering the state receiver when it not registered
	private boolean receiverRegistered = false;
	/**
	 * Once a follow-up read sees that RINGER_MODE_SILENT did not stick, this becomes false. It is
	 * never set back, because scheduleSilentModeCheck only rechecks while it is true, and from
	 * then on vibrate cycles straight to normal.
	 */
	private boolean silentModeSupported = true;
	private AnimationDrawable wifiAnimation;
	private AnimationDrawable bluetoothAnimation;
    /**
     * Set by a Wi-Fi click; cleared by an enabled, disabled or unknown state broadcast, or by
     * WIFI_STATE_NORMALIZE.
     */
    private boolean wifiTogglePending = false;
    private boolean bluetoothTogglePending = false;

	private ILockScreenPlugin mPlugin;
	private Context mContext;
    private QuickSettingsBuilder panelController;
    private FlashlightHandler settingsActions;
	private Handler mHandler;
	private BroadcastReceiver stateReceiver;
	private final NotificationManager mNotificationManager;
	private QuickSettingsPanel settingsPanel;

	public QuickSettingsController(final Context context, ILockScreenPlugin plugin) {
	    mContext = context;
	    // Bound to the main looper with this object as callback, so delayed messages and posted
	    // runnables always run on the main thread, whatever thread builds the controller.
	    mHandler = new Handler(Looper.getMainLooper(), this);
	    stateReceiver = new StateChangeReceiver();
	    panelController = new QuickSettingsBuilder(this);
	    mPlugin = plugin;
	    // Placed at the front of the UI queue. Until this runs, getSettingsPanel returns null and
	    // receiverRegistered stays false.
	    ExecutorsController.INSTANCE.UI_THREAD.postAtFrontOfQueue(new Runnable() {
	        @Override
	        public void run() {
	            IntentFilter filter = new IntentFilter();
	            filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
	            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
	            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
	            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
	            filter.addAction(Intent.ACTION_SCREEN_OFF);
	            settingsPanel = panelController.buildView(context);
	            context.registerReceiver(stateReceiver, filter);
	            receiverRegistered = true;
	            initWifiAnimation(context);
	            initBluetoothAnimation(context);
	        }
	    });
	    // Read straight after posting, without waiting for buildView, from the builder created
	    // above.
	    settingsActions = panelController.getController();
	    mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Four 300 ms frames that end on the plain Wi-Fi icon, so one cycle takes 1200 ms while Wi-Fi
	 * is turning on.
	 */
	private void initWifiAnimation(Context context) {
		wifiAnimation = new AnimationDrawable();
		Drawable frame1 = PreloadedDrawables.getDrawable(context.getString(R.string.drawable_icon_qs_wifi_busy1));
		Drawable frame2 = PreloadedDrawables.getDrawable(context.getString(R.string.drawable_icon_qs_wifi_busy2));
		Drawable frame3 = PreloadedDrawables.getDrawable(context.getString(R.string.drawable_icon_qs_wifi_busy3));
		Drawable frame4 = PreloadedDrawables.getDrawable(context.getString(R.string.drawable_icon_qs_wifi));
		wifiAnimation.addFrame(frame1, 300);
		wifiAnimation.addFrame(frame2, 300);
		wifiAnimation.addFrame(frame3, 300);
		wifiAnimation.addFrame(frame4, 300);
	}

	/**
	 * Two 600 ms frames that swap between the Bluetooth icon and its blink version.
	 */
	private void initBluetoothAnimation(Context context) {
		bluetoothAnimation = new AnimationDrawable();
		Drawable drawable = PreloadedDrawables.getDrawable(context.getString(R.string.drawable_icon_qs_bluetooth));
		Drawable drawable_blink = PreloadedDrawables.getDrawable(context.getString(R.string.drawable_icon_qs_bluetooth_blink));
		bluetoothAnimation.addFrame(drawable, 600);
		bluetoothAnimation.addFrame(drawable_blink, 600);
	}

	void setPanelEnabled(boolean enabled) {
	    panelController.setLoadingVisible(enabled);
    }

	public QuickSettingsPanel getSettingsPanel() {
		return settingsPanel;
	}

	@SuppressWarnings("incomplete-switch")
	@Override
	public boolean handleMessage(Message msg) {
		// Both normalize cases fire once the minimum animation time after an enable click has
		// passed: the tile is set to on and the timestamp and pending flag are cleared. Runnables
		// posted with postAtTime bypass this callback, and returning false for other codes hands
		// the message back to the Handler.
		switch (msg.what) {
			case WIFI_STATE_NORMALIZE:
			    panelController.updateItem(R.id.wifi_quick_setting, true, 0);
				lastWifiToggleTime = -1;
				wifiTogglePending = false;
				break;

			case BLUETOOTH_STATE_NORMALIZE:
			    panelController.updateItem(R.id.bluetooth_quick_setting, true, 0);
				lastBluetoothToggleTime = -1;
				bluetoothTogglePending = false;
				break;
			case SOUND_MODE_SILENT_CHECK:
				AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
				mAudioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
				break;

			case SOUND_MODE_STATE_NORMALIZE:
			    // arg1 holds the ringer mode that StateChangeReceiver read from the broadcast.
			    panelController.updateItem(R.id.sound_mode_quick_setting, false, msg.arg1);
				break;

			default:
				return false;

		}
		return true;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@Override 
	public void onClick(View clickedObject) {
		String msg = "";
		PermissionChecker checker = PermissionChecker.getInstance();
		switch (clickedObject.getId()) {
			case R.id.wifi_quick_setting:
			    // The next state is the inverse of the current one. Only enabling swaps in the
			    // animation and records the time, so after a disable the tile waits for the
			    // DISABLED broadcast.
			    if (!wifiTogglePending) {
    				WifiManager wifiMgr = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    				boolean nextWifiState = !wifiMgr.isWifiEnabled();
    				wifiMgr.setWifiEnabled(nextWifiState);
    				if (nextWifiState) {
    					panelController.setAnimationDrawable(clickedObject, wifiAnimation);
    					lastWifiToggleTime = System.currentTimeMillis();
    				}
    				msg = (nextWifiState) ? "Enable" : "Disable";
    				GA.getInstance(mContext).reportPluginEvent(mPlugin.getPluginId(), "Wi-Fi", msg);
    				wifiTogglePending = true;
			    }
				break;
			case R.id.airplane_mode_quick_setting:
			    boolean isAirplane = isAirplaneModeOn();
			    ContentResolver resolver = mContext.getContentResolver();
			    // Writes the inverse of the current reading, 1 for on and 0 for off, to the
			    // settings table that matches the API level, then broadcasts the change.
			    if (Build.VERSION.SDK_INT < 17) {
			        android.provider.Settings.System.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, isAirplane ? 0 : 1);
			    } else {
			        android.provider.Settings.Global.putInt(resolver, Settings.Global.AIRPLANE_MODE_ON, isAirplane ? 0 : 1);
			    }
                Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);

                // StateChangeReceiver reads this same "state" key to redraw the airplane tile, so
                // the tile follows this broadcast and not a fresh settings read.
                intent.putExtra("state", !isAirplane);
                mContext.sendBroadcast(intent);
                msg = (!isAirplane) ? "Enable" : "Disable";
                GA.getInstance(mContext).reportPluginEvent(mPlugin.getPluginId(), "Airplane mode", msg);
				break;
			case R.id.sound_mode_quick_setting:
			    AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			    if (audioManager != null) {
			        handleRingerModeClick(audioManager);
			    }
				break;

			case R.id.bluetooth_quick_setting:
			    if (!bluetoothTogglePending) {
    				BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    				// Same pattern as Wi-Fi: the inverse of the adapter's current state, with the
    				// animation and timestamp only on enable.
    				boolean shouldEnableBluetooth = !isBluetoothEnabled();
    				if (shouldEnableBluetooth) {
    					btAdapter.enable();
    				} else {
    					btAdapter.disable();
    				}
    				if (shouldEnableBluetooth) {
    					panelController.setAnimationDrawable(clickedObject, bluetoothAnimation);
    					lastBluetoothToggleTime = System.currentTimeMillis();
    				}
    				msg = (shouldEnableBluetooth) ? "Enable" : "Disable";
    				GA.getInstance(mContext).reportPluginEvent(mPlugin.getPluginId(), "Bluetooth", msg);
    				bluetoothTogglePending = true;
			    }
				break;

			case R.id.search_quick_setting:
				PluginsController.getDefaultInstance().getSearchPlugin().openStarterFromEntry("QS_Starter");
				break;
			case R.id.selfie_quick_setting:
			    // Without permission, the click only requests it. With permission, the camera
			    // activity starts only when both builder checks return true, and releaseCamera
			    // runs first so the activity can open the camera.
			    if (!checker.hasPermission(PermissionsGroup.SELFIE)) {
			        checker.requestPermission(PermissionRequestReason.USE_FEATURE, PermissionsGroup.SELFIE);
			        break;
			    }
			    if (panelController.getController().isMaxAttemptsReached() && panelController.isFlashAvailable()) {
    				releaseCamera(); // release camera in order to proceed
    				Intent i = new Intent(mContext, CameraActivity.class);
    				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    				i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    				mContext.startActivity(i);
    				showLockerPrompt();
			    }
				break;

			case R.id.flashlight_quick_setting:
			    // A missing permission also calls showLockerPrompt after the request, which the
			    // selfie branch does not do.
			    if (!checker.hasPermission(PermissionsGroup.FLASH)) {
			        checker.requestPermission(PermissionRequestReason.USE_FEATURE, PermissionsGroup.FLASH);
			        showLockerPrompt();
			        break;
			    }
			    if (panelController.getController().isMaxAttemptsReached() && panelController.isFlashlightOn()) {
    				toggleFlashlight();
			    }
				break;
		}
	}

	/**
	 * Picks the next mode from the current one. Example: vibrate on API 24 or later without
	 * notification-policy access gives isNotPolDefault false, so the next mode is normal and
	 * silent is skipped.
	 */
	private void handleRingerModeClick(AudioManager manager) {
	    // Stays true below API 24, where no policy-access check is made.
	    boolean isNotPolDefault = true;

	    int mRingerMode = manager.getRingerMode();
        int finalMode;
        String msg;
        switch (mRingerMode) {
            case AudioManager.RINGER_MODE_NORMAL:
                finalMode = AudioManager.RINGER_MODE_VIBRATE;
                msg = "RINGER_MODE_VIBRATE";
                break;
            case AudioManager.RINGER_MODE_SILENT:
                finalMode = AudioManager.RINGER_MODE_NORMAL;
                msg = "RINGER_MODE_NORMAL";
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                if (Build.VERSION.SDK_INT >= 24) {
                    isNotPolDefault = mNotificationManager.isNotificationPolicyAccessGranted();
                }
                if (silentModeSupported && isNotPolDefault) {
                    finalMode = AudioManager.RINGER_MODE_SILENT;
                    msg = "RINGER_MODE_SILENT";
                } else {
                    // silent mode is unsupported or not permitted: skip it and go back to normal
                    finalMode = AudioManager.RINGER_MODE_NORMAL;
                    msg = "RINGER_MODE_NORMAL";
                }
                break;
            // An unrecognised mode is kept unchanged but reported with the "RINGER_MODE_NORMAL"
            // label.
            default:
                finalMode = mRingerMode;
                msg = "RINGER_MODE_NORMAL";
        }
        // Only on API 21 exactly: a SOUND_MODE_SILENT_CHECK message sets silent again 100 ms
        // later, and it replaces any check still queued.
        if (finalMode == AudioManager.RINGER_MODE_SILENT && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
            Message handlerMessageSS = Message.obtain(mHandler);
            handlerMessageSS.what = SOUND_MODE_SILENT_CHECK;
            mHandler.removeMessages(SOUND_MODE_SILENT_CHECK);
            // re-apply silent mode shortly after on this API level
            mHandler.sendMessageDelayed(handlerMessageSS, 100);
        }

        // This tests the current mode, not finalMode. Leaving silent on API 24 or later without
        // policy access opens the access settings screen and returns before setRingerMode and the
        // event report, so the mode stays silent.
        if (mRingerMode == AudioManager.RINGER_MODE_SILENT && Build.VERSION.SDK_INT >= 24) {
            if (!mNotificationManager.isNotificationPolicyAccessGranted()) {
                Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
                showLockerPrompt();
                return;
            }
        }

        manager.setRingerMode(finalMode);
        scheduleSilentModeCheck(manager, finalMode);

        GA.getInstance(mContext).reportPluginEvent(mPlugin.getPluginId(), "Sound mode", msg);
    }

	/**
	 * Checks if state has been really changed, that is needed especially when setting RINGER_MODE_SILENT
	 * which doesn't work on some devices
	 * @param audioManager manager used to read back the ringer mode
	 * @param targetMode mode to verify
	 */
	private void scheduleSilentModeCheck(final AudioManager audioManager, final int targetMode) {
	    // Clears only callbacks and messages whose token is this object, meaning the follow-up
	    // reads posted below. The normalize messages carry no object and survive.
	    mHandler.removeCallbacksAndMessages(this); //if any scheduled earlier were not handled
	    // Reads the ringer mode at 50, 150 and 300 ms on the uptime clock. Each read sets
	    // silentModeSupported to whether the mode is still silent. Example: the device reports
	    // vibrate at 50 ms, so the flag turns false, the 150 and 300 ms reads are cancelled, and
	    // handleRingerModeClick runs again from vibrate and chooses normal. That second call posts
	    // no further checks because the flag is now false.
	    if (targetMode == AudioManager.RINGER_MODE_SILENT && silentModeSupported) {
    	    final Object tag = this; //handler.postAtTime(..., tag, ...) needs an Object tag
    	    final Runnable sendUpdate = new Runnable() {
    	        @Override
    	        public void run() {
    	            int afterMode = audioManager.getRingerMode();
    	            silentModeSupported = targetMode == afterMode;
    	            Logger.logFormatted(TAG, "audioManager.ringerMode (followup): finalMode=%s after=%s isSilentSupported=%s", targetMode, afterMode,
    	                    silentModeSupported);
    	            if (!silentModeSupported) {
    	                mHandler.removeCallbacksAndMessages(tag);
    	                Logger.i(TAG, "seems like RINGER_MODE_SILENT is not supported, will not try that again");
    	                handleRingerModeClick(audioManager); //this should select non-silent state, by skipping silent state
    	            }
    	        }
    	    };
    	    long time = SystemClock.uptimeMillis();
    	    mHandler.postAtTime(sendUpdate, tag, time + 50);
    	    mHandler.postAtTime(sendUpdate, tag, time + 150);
    	    mHandler.postAtTime(sendUpdate, tag, time + 300);
	    }
	}

	/**
	 * Intents with no extras are dropped before any action is compared.
	 */
	private class StateChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (intent.getAction().equals(Intent.ACTION_AIRPLANE_MODE_CHANGED)) {
				    boolean enabled = extras.getBoolean("state", false);
					panelController.updateItem(R.id.airplane_mode_quick_setting, enabled, 0);
				} else if (intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
					int wifiState = extras.getInt(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);

					// An enabled broadcast soon after an enable click defers the tile update for
					// the rest of 2400 ms. Example: a broadcast 900 ms after the click queues
					// WIFI_STATE_NORMALIZE 1500 ms later. Intermediate states such as enabling
					// leave the tile and the pending flag as they are.
					if (WifiManager.WIFI_STATE_ENABLED == wifiState) {
					    long timeAfterToggle = System.currentTimeMillis() - lastWifiToggleTime;
						if (lastWifiToggleTime != -1 && timeAfterToggle < 2400) {
							Message msg = Message.obtain(mHandler);
							msg.what = WIFI_STATE_NORMALIZE;
							mHandler.removeMessages(WIFI_STATE_NORMALIZE);
							mHandler.sendMessageDelayed(msg, 2400 - timeAfterToggle);

						} else {
							panelController.updateItem(R.id.wifi_quick_setting, true, 0);
							wifiTogglePending = false;
						}
					} else if (WifiManager.WIFI_STATE_DISABLED == wifiState || WifiManager.WIFI_STATE_UNKNOWN == wifiState) {
						// Cancels any queued normalize so it cannot flip the tile back to on after
						// Wi-Fi turned off.
						mHandler.removeMessages(WIFI_STATE_NORMALIZE);
						lastWifiToggleTime = -1;
						panelController.updateItem(R.id.wifi_quick_setting, false, 0);
                        wifiTogglePending = false;
					}
				} else if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
					int ringerMode = extras.getInt(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL);
                    // On API 21, each broadcast replaces the queued update and restarts the 150 ms
                    // delay, so the last mode in a quick burst is the one drawn.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                        Message msg = Message.obtain(mHandler);
                        msg.what = SOUND_MODE_STATE_NORMALIZE;
                        msg.arg1 = ringerMode;
                        mHandler.removeMessages(SOUND_MODE_STATE_NORMALIZE);
                        mHandler.sendMessageDelayed(msg, 150);
                    } else {
                        panelController.updateItem(R.id.sound_mode_quick_setting, false, ringerMode);
                    }
				} else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
					// Mirrors the Wi-Fi logic; the turning-on and turning-off states fall through
					// without changes.
					int bluetoothState = extras.getInt(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
					if (bluetoothState == BluetoothAdapter.STATE_OFF) {
						mHandler.removeMessages(BLUETOOTH_STATE_NORMALIZE);
						lastBluetoothToggleTime = -1;
						panelController.updateItem(R.id.bluetooth_quick_setting, false, 0);
						bluetoothTogglePending = false;
					} else if (bluetoothState == BluetoothAdapter.STATE_ON) {
					    long timeAfterToggle = System.currentTimeMillis() - lastBluetoothToggleTime;
						if (lastBluetoothToggleTime != -1 && timeAfterToggle < 2400) {
							Message msg = Message.obtain(mHandler);
							msg.what = BLUETOOTH_STATE_NORMALIZE;
							mHandler.removeMessages(BLUETOOTH_STATE_NORMALIZE);
							mHandler.sendMessageDelayed(msg, 2400 - timeAfterToggle);
						} else {
							panelController.updateItem(R.id.bluetooth_quick_setting, true, 0);
							bluetoothTogglePending = false;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Only resets the attempt counter on the builder's FlashlightHandler.
	 */
	public void refreshState() {
	    panelController.getController().resetAttempts();
    }
	
	/**
	 * Called from a flashlight click and from applyFlashlightState when permission is granted.
	 */
	protected void toggleFlashlight() {
	    // The tile and analytics follow the state turnOnFlashlight2 returns, not the state before the
	    // call.
	    boolean isOn = settingsActions.turnOnFlashlight2(mContext);
	    panelController.updateItem(R.id.flashlight_quick_setting, isOn, 0);
	    String msg = (isOn) ? "Enable" : "Disable";
		GA.getInstance(mContext).reportPluginEvent(mPlugin.getPluginId(), "Flashlight", msg);
    }

	/**
	 * Only stops the FlashlightHandler listening. The state receiver stays registered until
	 * unregisterStateReceiver is called.
	 */
	public void dismissSettingsPanel() {
	    settingsActions.stopListening();
    }

    private void showLockerPrompt() {
        // getCurrentActivity() is used without a null check, so this call needs a current
        // LockerActivity.
        LockerActivity.getCurrentActivity().setPluginPosition(mPlugin.getPluginId(), 0, false);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    boolean isAirplaneModeOn() {
        boolean isEnabled;
        ContentResolver resolver = mContext.getContentResolver();
        if (Build.VERSION.SDK_INT < 17) {
            isEnabled = Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0) == 1;
        } else {
            isEnabled = Settings.Global.getInt(resolver, Settings.Global.AIRPLANE_MODE_ON, 0) == 1;

        }
        return isEnabled;
    }

    public void releaseCamera() {
        // The tile is turned off and the builder notified before the FlashlightHandler frees the
        // camera.
        panelController.updateItem(R.id.flashlight_quick_setting, false, 0);
        panelController.onFlashlightOff(mContext);
        settingsActions.releaseCamera();
    }

    public void pauseCameraPreview() {
         settingsActions.reInitOnPluginExpand();
    }

    public void resumeCameraPreview() {
        settingsActions.notifyPluginReady();
    }

    private boolean isBluetoothEnabled() {
        // getDefaultAdapter() is used without a null check, like the adapter calls in onClick.
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    protected void refreshAirplaneState() {
        panelController.resetBluetooth();
    }

    protected void refreshWifiState() {
        panelController.resetSelfie();
    }

    protected void refreshBluetoothState() {
        panelController.resetWifi();
    }

    public void syncSoundMode() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            // Passes true where StateChangeReceiver passes false for the same tile; the builder
            // decides what that flag changes.
            panelController.updateItem(R.id.sound_mode_quick_setting, true, audioManager.getRingerMode());
        }
    }

    public void update() {
        panelController.update();
    }

    public void unregisterStateReceiver() {
        // Runs on the UI executor that also ran the registration. The flag turns a second call
        // into a no-op instead of an unregisterReceiver call on a receiver that is no longer
        // registered, which Android rejects with IllegalArgumentException.
        ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
            @Override
            public void run() {
                if (receiverRegistered) {
                    mContext.unregisterReceiver(stateReceiver);
                    receiverRegistered = false;
                }
            }
        });
    }

    /**
     * The status is always forwarded to the FlashlightHandler; true also toggles the flashlight at
     * once through toggleFlashlight.
     */
    protected void applyFlashlightState(boolean status) {
        settingsActions.onPermissionChanged(status);
        if (status) {
            toggleFlashlight();
        }
    }

    public Handler getHandler() {
        // The same main-looper Handler that carries the normalize messages and the silent-mode
        // checks.
        return mHandler;
    }

}

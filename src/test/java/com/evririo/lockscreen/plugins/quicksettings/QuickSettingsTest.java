package com.evririo.lockscreen.plugins.quicksettings;

import android.Manifest;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.musicplayer.TestMediaStore;
import com.evririo.lockscreen.plugins.quicksettings.flashlight.MarshmallowFlashlightHandler;
import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The quick settings panel of the lock screen: its tiles, tapped through the slider's touches,
 * switch Wi-Fi, Bluetooth, the ringer mode and the flashlight, and follow what the system
 * broadcasts back.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickSettingsTest {

    private android.app.Application app;
    private QuickSettingsPlugin plugin;
    private QuickSettingsPanel panel;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        final CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // the panel is shown on the lock screen
        TestMediaStore.openLockScreen();
        plugin = (QuickSettingsPlugin) PluginsController.getDefaultInstance().getQuickSettingsPlugin();
        TestMediaStore.idle(100);
        panel = (QuickSettingsPanel) plugin.getChild(0, LockerActivity.PluginViewType.Slider);
        panel.onMeasure(900, 900);
        final Field field = PluginSliderChild.class.getDeclaredField("contentView");
        field.setAccessible(true);
        content = (ViewGroup) field.get(panel);
    }

    @Test
    public void wifiBluetoothAndSoundTilesSwitchTheDevice() {
        final WifiManager wifi = app.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(false);
        system(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertFalse(icon(R.id.wifi_quick_setting).isEnabled());
        tap(R.id.wifi_quick_setting);
        assertTrue(wifi.isWifiEnabled());
        assertTrue("busy until the system reports it", panel.isAnimated());
        system(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        TestMediaStore.idle(2500);
        assertTrue(icon(R.id.wifi_quick_setting).isEnabled());
        assertFalse(panel.isAnimated());
        tap(R.id.wifi_quick_setting);
        assertFalse(wifi.isWifiEnabled());

        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        final boolean wasOn = bluetooth.isEnabled();
        tap(R.id.bluetooth_quick_setting);
        assertEquals(!wasOn, bluetooth.isEnabled());
        system(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                wasOn ? BluetoothAdapter.STATE_OFF : BluetoothAdapter.STATE_ON));
        TestMediaStore.idle(2500);
        assertEquals(!wasOn, icon(R.id.bluetooth_quick_setting).isEnabled());

        // the ringer: normal, vibrate, silent (with do-not-disturb access), normal
        final AudioManager audio = app.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        assertEquals(R.string.vibrate_mode_title, ringerTap(audio, AudioManager.RINGER_MODE_VIBRATE));
        assertEquals(R.string.mute_sound_title, ringerTap(audio, AudioManager.RINGER_MODE_SILENT));
        assertEquals(R.string.normal_mode_title, ringerTap(audio, AudioManager.RINGER_MODE_NORMAL));
        // without that access, silent is skipped
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(false);
        ringerTap(audio, AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(R.string.normal_mode_title, ringerTap(audio, AudioManager.RINGER_MODE_NORMAL));
    }

    @Test
    public void flashlightTileAndItsTurnOffAction() {
        final CameraManager cameras = app.getSystemService(CameraManager.class);
        // the user opens the panel
        plugin.onExpand(null);
        TestMediaStore.idle(100);
        tap(R.id.flashlight_quick_setting);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(icon(R.id.flashlight_quick_setting).isEnabled());
        tap(R.id.flashlight_quick_setting);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertFalse(icon(R.id.flashlight_quick_setting).isEnabled());

        tap(R.id.flashlight_quick_setting);
        // the "turn off" action of the flashlight notification
        app.sendBroadcast(new Intent(app, FlashLightNotificationReciever.class)
                .setAction(app.getString(R.string.action_turn_off_flashlight)));
        TestMediaStore.idle(100);
        assertFalse(icon(R.id.flashlight_quick_setting).isEnabled());
    }

    /** Taps a tile, as the lock screen's slider hands the touch to the panel. */
    private void tap(int tileId) {
        final View tile = content.findViewById(tileId);
        final int[] at = {0, 0};
        for (View v = tile; v != content; v = (View) v.getParent()) {
            at[0] += v.getLeft();
            at[1] += v.getTop();
        }
        final float x = at[0] + tile.getWidth() / 2f;
        final float y = at[1] + tile.getHeight() / 2f;
        final long now = SystemClock.uptimeMillis();
        panel.onTouch(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        panel.onTouch(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        TestMediaStore.idle(100);
    }

    /** Taps the sound tile; the system reports the new mode; returns the tile's label. */
    private int ringerTap(AudioManager audio, int expectedMode) {
        tap(R.id.sound_mode_quick_setting);
        assertEquals(expectedMode, audio.getRingerMode());
        system(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, expectedMode));
        TestMediaStore.idle(400);
        final String label = ((TextView) content.findViewById(R.id.sound_mode_quick_setting)
                .findViewById(R.id.quick_settings_text_view)).getText().toString();
        for (int id : new int[]{R.string.normal_mode_title, R.string.vibrate_mode_title, R.string.mute_sound_title}) {
            if (app.getString(id).equals(label)) {
                return id;
            }
        }
        return 0;
    }

    private ImageView icon(int tileId) {
        return (ImageView) content.findViewById(tileId).findViewById(R.id.quick_settings_image_view);
    }

    private void system(Intent broadcast) {
        app.sendBroadcast(broadcast);
        TestMediaStore.idle(100);
    }

    @Test
    public void aTorchThatFailsToSwitchStaysOff() {
        // the camera is gone (as when another app holds it): setTorchMode throws
        shadowOf(app.getSystemService(CameraManager.class)).removeCamera("0");
        final MarshmallowFlashlightHandler handler = new MarshmallowFlashlightHandler(null, app);
        assertFalse(handler.turnOnFlashlight2(app));
        assertFalse(handler.isFlashlightOn());
    }
}

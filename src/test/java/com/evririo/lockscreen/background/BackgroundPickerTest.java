package com.evririo.lockscreen.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.theme.CustomImageTheme;
import com.evririo.lockscreen.theme.ThemeManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The user picks a photo in the gallery, saves it in the picker, and the lock screen's theme takes
 * the saved file as its wallpaper.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPickerTest {

    @Test
    public void savedPictureBecomesTheWallpaper() throws Exception {
        final Application app = Application.getInstance();
        final Activity picker = Robolectric.buildActivity(BackgroundPickerActivity.class,
                new Intent(app, BackgroundPickerActivity.class)).setup().get();
        final ShadowActivity shadow = shadowOf(picker);
        final ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        final Uri photo = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        final Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        final ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));

        final SelectedImageView image = picker.findViewById(R.id.background_image_id);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return image.getDrawable() != null;
            }
        });
        picker.findViewById(R.id.bp_save_button).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return picker.isFinishing();
            }
        });
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        final String saved = app.getFileStreamPath("custom_background_image").getAbsolutePath();
        final ThemeManager themes = app.getThemeManager();
        assertEquals(saved, ((CustomImageTheme) themes.getCurrentTheme()).getCustomImagePath());
        assertEquals("old_style_background",
                ThemeManager.getPreferences(app).getString("dynamic_theme_pkg", null));
    }

    @Test
    public void cancelledPickClosesThePicker() {
        final Activity picker = Robolectric.buildActivity(BackgroundPickerActivity.class).setup().get();
        final ShadowActivity shadow = shadowOf(picker);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);

        assertTrue(picker.isFinishing());
        assertEquals("", ((CustomImageTheme) Application.getInstance().getThemeManager().getCurrentTheme())
                .getCustomImagePath());
    }

    /** Idles the main looper until the condition holds; Picasso and the save task run on threads. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(condition.call());
    }
}

package com.evririo.lockscreen.plugins.gallery;

import android.Manifest;
import android.content.Intent;
import android.widget.GridView;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.gallery.picker.GalleryActivity;
import com.evririo.lockscreen.plugins.musicplayer.TestMediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The personal gallery: "add image" opens the picker, the picked images become the plugin's
 * screens, and an image whose file is gone drops out.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonalGalleryTest {

    @Test
    public void pickedImagesBecomeScreensUntilTheirFilesGo() throws Exception {
        final android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final TestMediaStore media = TestMediaStore.install();
        final File beach = image(app, "beach.jpg");
        final File dog = image(app, "dog.jpg");
        final File cat = image(app, "cat.jpg");
        media.addImage(1, beach.getPath());
        media.addImage(2, dog.getPath());
        media.addImage(3, cat.getPath());
        final PersonalGalleryPlugin plugin = (PersonalGalleryPlugin) awaitPlugin();
        assertEquals("only \"add image\"", 1, plugin.getScreenCount(LockerActivity.PluginViewType.Slider));

        // a tap on "add image"
        plugin.onClick(null);
        final Intent picker = shadowOf(app).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), picker.getComponent().getClassName());
        final GalleryActivity activity = Robolectric.buildActivity(GalleryActivity.class, picker).setup().get();
        final GridView grid = (GridView) activity.findViewById(R.id.gallery_picker_grid);
        assertTrue(TestMediaStore.await(() -> grid.getAdapter().getCount() == 3));
        // newest first: cat, dog, beach; the user picks the beach, then the cat
        grid.performItemClick(null, 2, 1);
        grid.performItemClick(null, 0, 3);
        activity.findViewById(R.id.gallery_picker_done).performClick();
        assertTrue(activity.isFinishing());

        // the lock screen refreshes its plugins when it comes back
        plugin.updatePluginState();
        assertEquals(3, plugin.getScreenCount(LockerActivity.PluginViewType.Slider));
        assertEquals("beach.jpg", plugin.getScreenInfo(0));
        assertEquals("cat.jpg", plugin.getScreenInfo(1));

        assertTrue(beach.delete());
        plugin.updatePluginState();
        assertEquals(2, plugin.getScreenCount(LockerActivity.PluginViewType.Slider));
        assertEquals("cat.jpg", plugin.getScreenInfo(0));
    }

    private static Object awaitPlugin() throws InterruptedException {
        TestMediaStore.await(() -> PluginsController.getDefaultInstance().getGalleryPlugin() != null);
        return PluginsController.getDefaultInstance().getGalleryPlugin();
    }

    private static File image(android.app.Application app, String name) throws Exception {
        final File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }
}

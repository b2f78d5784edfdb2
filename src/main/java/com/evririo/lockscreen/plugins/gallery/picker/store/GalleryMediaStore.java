package com.evririo.lockscreen.plugins.gallery.picker.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.evririo.lockscreen.plugins.gallery.ImageData;
import com.evririo.lockscreen.plugins.gallery.PersonalGalleryPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The images chosen for the personal gallery, in the plugin's preferences: "image_count", then per
 * image "filename_N" (its path), "id_N" (its media store id) and "angle_N" (its orientation).
 */
public final class GalleryMediaStore {

    private GalleryMediaStore() {
    }

    /**
     * The chosen images, in their order.
     */
    public static List<ImageData> load(Context context) {
        final SharedPreferences prefs = PersonalGalleryPlugin.getPersonalGallerySharedPreferences(context);
        final int count = prefs.getInt("image_count", 0);
        final List<ImageData> images = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            images.add(new ImageData(null, prefs.getString("filename_" + i, null),
                    prefs.getInt("id_" + i, 0), prefs.getInt("angle_" + i, 0)));
        }
        return images;
    }

    /**
     * Replaces the chosen images.
     */
    public static void save(Context context, List<ImageData> images) {
        final SharedPreferences.Editor editor =
                PersonalGalleryPlugin.getPersonalGallerySharedPreferences(context).edit().clear();
        editor.putInt("image_count", images.size());
        for (int i = 0; i < images.size(); i++) {
            final ImageData image = images.get(i);
            editor.putString("filename_" + i, image.getPath());
            editor.putInt("id_" + i, image.getId());
            editor.putInt("angle_" + i, image.getAngle());
        }
        editor.commit();
    }

    /**
     * Drops the images whose files are gone; the others keep their order.
     */
    public static void refresh(Context context) {
        final List<ImageData> images = load(context);
        final List<ImageData> present = new ArrayList<>(images.size());
        for (ImageData image : images) {
            if (image.getPath() != null && new File(image.getPath()).exists()) {
                present.add(image);
            }
        }
        if (present.size() != images.size()) {
            save(context, present);
        }
    }
}

/*
 * Saves bitmaps as JPEG files in an app-private directory and reads them back, naming each file
 * after its cache key. Both public methods are static synchronized on the class, so in this
 * process a load cannot run while a save is still writing. Save failures are logged and swallowed,
 * and a load that finds no readable file returns null.
 */
package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evririo.lockscreen.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapFileStore {
    private final static String TAG = BitmapFileStore.class.getSimpleName();

    public static synchronized void saveImage(String imageKey, Bitmap image, Context context) {
        FileOutputStream out = null;

        try {
            String filename = sanitizeFileName(imageKey);

            File f = new File(getImageDirectory(context), filename);
            out = new FileOutputStream(f);

            // Quality 100 keeps JPEG loss as low as it goes, and the finally block closes the
            // stream even if compress throws.
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);

        } catch (Exception e) {
            Logger.e(TAG, "saveImage", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Logger.e(TAG, "saveImage failed to close stream", e);
            }
        }
    }

    public static synchronized Bitmap loadImage(Context context, String imageKey) {
        Bitmap bitmap = null;
        String filename = null;

        filename = sanitizeFileName(imageKey);
        filename = getImageDirectory(context).getAbsolutePath() + "/" + filename;

        bitmap = BitmapFactory.decodeFile(filename);
        return bitmap;
    }

    private static File getImageDirectory(Context context) {
        // getDir creates the directory on first use if it does not exist yet.
        return context.getDir("MusicPlayer", Context.MODE_PRIVATE);
    }

    // Keeps only letters, digits and spaces so the key is a safe file name
    private static String sanitizeFileName(String filename) {
        // Characters are replaced rather than dropped, so "AlbumAC/DC" becomes "AlbumAC DC", and
        // keys that differ only in such characters map to the same file.
        filename = filename.replaceAll("[^A-Za-z0-9 ]", " ");
        return filename;
    }
}

/*
 * Static helpers that turn image files and drawables into bitmaps sized for gallery blocks.
 * loadCroppedBitmap first reads only the file's bounds and picks a whole-number sample size from
 * them. It then decodes the downsampled pixels and passes them to cropAndRotate, which draws them
 * centre-cropped and optionally rotated into a new ARGB_8888 bitmap of the exact requested size.
 * The decoded source is recycled afterwards. describeBitmap and getAllocationBytes only format
 * sizes for log lines, and drawableToBitmap works on its own without any file path.
 */
package com.evririo.lockscreen.plugins.gallery;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.ui.utils.BitmapDecoder;
import com.evririo.lockscreen.ui.utils.ImageSize;
import com.evririo.lockscreen.utils.Logger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BitmapUtils {
    private static final String TAG = BitmapUtils.class.getSimpleName();

    /**
     * The constructor is private, so the class cannot be instantiated from outside; the assert
     * only fires when assertions are enabled.
     */
    private BitmapUtils() {
        assert false : "this is uninstantiatable utility class";
    }

    /**
     * @param source the source bitmap
     * @param newWidth the source bitmap will be rasterized to the new width
     * @param newHeight the source bitmap will be rasterized to the new height
     * @param rotationDegrees the source bitmap will be rotated to this angle
     * @return the modified bitmap
     */
    public static Bitmap cropAndRotate(Bitmap source, int newWidth, int newHeight, int rotationDegrees) {
        // A null source gives a null result, which loadCroppedBitmap passes straight back to its
        // caller.
        if (source == null) {
            return null;
        }
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        Bitmap target = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        // Clears the new bitmap to fully transparent, so any corner the scaled source does not
        // reach stays see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // Only positive angles rotate, about the centre of the target; 0 or a negative angle
        // leaves the canvas unrotated.
        if (rotationDegrees > 0) {
            canvas.rotate(rotationDegrees, newWidth/2, newHeight/2);
        }


        // Taking the larger ratio makes the source cover both target sides, and the overflow is
        // cropped. For a 400x200 source into 100x100, the ratios are 0.25 and 0.5, so the scale is
        // 0.5.
        float scale = Math.max(newWidth/(float)source.getWidth(), newHeight/(float)source.getHeight());
        canvas.scale(scale, scale);
        // Centres the crop in source pixels. Continuing the example, x shifts by -(400 -
        // 100/0.5)/2 = -100 and y by -(200 - 200)/2 = 0, so the middle 200x200 of the source fills
        // the target.
        canvas.translate(-(sourceWidth - newWidth/scale)/2, -(sourceHeight - newHeight/scale)/2);
        canvas.setDensity(source.getDensity());

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawBitmap(source, 0, 0, paint);

        return target;
    }

    /**
     * @return null if cropped bitmap could not be created.
     */
    @Nullable
    public static Bitmap loadCroppedBitmap(String path, int angle, @NonNull ImageSize blockSize) {
        // Stays null on every failure path, so the finally block can log success from it.
        Bitmap bitmap = null;
        final long startTimeNS = System.nanoTime();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass only fills outWidth and outHeight without allocating pixels, so the
            // size can be checked before the real decode.
            options.inJustDecodeBounds = true;

            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapDecoder.decodeFile(path, options);

            int height = options.outHeight;
            int width = options.outWidth;
            double alpha = 1;

            // Sampling applies only when a side exceeds the block, using the smaller of the two
            // ratios so neither side drops below the block. A 4000x3000 file into a 1000x800 block
            // gives ratios 4 and 3.75, hence 3.75.
            if (width > blockSize.width || height > blockSize.height) {
                final float widthAlpha = (float) width / blockSize.width;
                final float heightAlpha = (float) height / blockSize.height;
                alpha = Math.min(heightAlpha, widthAlpha);
                Logger.d(TAG, "sampleSize: " + alpha);
            }
            options.inJustDecodeBounds = false;
            // The cast truncates, so 3.75 becomes 3. Images that already fit keep a sample size of
            // 1.
            options.inSampleSize = (int) alpha;
            Bitmap sourceBitmap = BitmapDecoder.decodeFile(path, options);
            // For quarter turns the target is created with width and height swapped.
            if (angle == 90 || angle == 270) {
                bitmap = cropAndRotate(sourceBitmap, blockSize.height, blockSize.width, angle);
            } else {
                bitmap = cropAndRotate(sourceBitmap, blockSize.width, blockSize.height, angle);
            }

            // The source is no longer needed once it has been drawn into the new bitmap, so its
            // pixel memory is released right away.
            if (sourceBitmap != null) {
                sourceBitmap.recycle();
            }

            Logger.v(TAG, "getBitmap: " + describeBitmap(bitmap) + " loaded");

            return bitmap;
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "getBitmap: OutOfMemoryError", e);
            return null;
        } catch (Exception e) {
            Logger.e(TAG, "getBitmap: ", e);
            return null;
        } finally {
            // Runs on success and on failure, logging the elapsed time in milliseconds from the
            // nanoTime taken at entry.
            Logger.d(TAG, String.format(Locale.US,
                    "loadBitmapCroped success=%b image=%s result=[%s] execTime=%d millis",
                    bitmap != null, path, describeBitmap(bitmap),
                    TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTimeNS)));
        }
    }

    public static String describeBitmap(@Nullable Bitmap bitmap) {
        return bitmap == null ? "null" :
                MessageFormat.format(
                        "height={0} width={1} allocation={2}",
                        bitmap.getHeight(),
                        bitmap.getWidth(),
                        getAllocationBytes(bitmap));
    }

    public static int getAllocationBytes(@NonNull Bitmap bitmap) {
        return  bitmap.getAllocationByteCount();
    }

    /**
     * Returns the drawable's own bitmap when it has one; otherwise draws it into a new bitmap of
     * its intrinsic size (1x1 when it has none).
     */
    @NonNull
    public static Bitmap drawableToBitmap(@NonNull Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // getIntrinsicWidth and getIntrinsicHeight return -1 for drawables without a natural size,
        // and createBitmap rejects sizes below 1, hence the clamp.
        final int width = Math.max(1, drawable.getIntrinsicWidth());
        final int height = Math.max(1, drawable.getIntrinsicHeight());
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        // Bounds are set to the whole canvas, so the drawable is stretched to fill the new bitmap.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}

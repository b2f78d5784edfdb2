package com.evririo.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.CameraPreview;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The selfie camera of the lock screen: it opens the front camera, and each photo is saved as a
 * JPEG in Pictures/StartImages and added to the device's pictures.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraActivityTest.JpegCamera.class)
public class CameraActivityTest {

    /** A camera whose pictures are real JPEGs (Robolectric's delivers empty ones). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        static int taken;

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            taken++;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    /**
     * The device's pictures. (Robolectric's own media store acts like one for apps targeting
     * Android 11, which may no longer name the file; this app targets Android 9.)
     */
    public static class Pictures extends ContentProvider {
        static final List<ContentValues> added = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            added.add(values);
            return ContentUris.withAppendedId(uri, added.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void frontCameraPhotoIsSavedAndAdded() throws Exception {
        Robolectric.setupContentProvider(Pictures.class, MediaStore.AUTHORITY);
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.camera_preview)).getChildAt(0) instanceof CameraPreview);

        activity.findViewById(R.id.capture_button).performClick();
        for (int i = 0; i < 100 && Pictures.added.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, Pictures.added.size());
        File photo = new File(Pictures.added.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StartImages"),
                photo.getParentFile());
        assertTrue(photo.getName().endsWith(".jpg") && photo.length() > 0);
    }

    @Test
    public void captureButtonStillWorksAfterAFailedSave() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        pictures.mkdirs();
        assertTrue(new File(pictures, "StartImages").createNewFile());    // no folder can be made there
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class).setup().get();

        JpegCamera.taken = 0;
        activity.findViewById(R.id.capture_button).performClick();
        for (int i = 0; i < 100 && JpegCamera.taken < 2; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.capture_button).performClick();
        }
        assertEquals(2, JpegCamera.taken);
    }
}

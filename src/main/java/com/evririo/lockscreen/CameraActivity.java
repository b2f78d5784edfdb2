/*
 * Front-camera capture screen: it opens a camera and shows its preview, and a tap on the capture
 * button takes a JPEG that a background task rotates, writes to Pictures/StartImages and registers
 * in the MediaStore. The newest image in that folder is shown as a thumbnail button, and tapping
 * the thumbnail opens the photo in any viewer app. The camera is opened in onCreate, reused by the
 * first onResume, released by the preview in onPause and opened again on the next onResume.
 * captureEnabled blocks new shots until the save task finishes, and the rotation listener runs
 * only from 500 ms after resume until pause.
 */
package com.evririo.lockscreen;

import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaActionSound;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.ui.CameraPreview;
import com.evririo.lockscreen.utils.Logger;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CameraActivity extends BaseActivity2 implements Handler.Callback, View.OnClickListener, RotationListener.RotationCallback
{
    private FrameLayout previewContainer;
    private ImageButton captureButton;
    private CameraPreview cameraPreview;
    private Camera camera;//would be released onPause().
    //Used View - here, would be used as preview-selfie
    private ImageView photoPreview;
    private Handler mHandler;
    private RotationListener orientationHelper;
    /**
     * Content URI of the newest StartImages photo, set by updatePhotoPreview; it is null when none
     * is found, and then a tap on the thumbnail does nothing.
     */
    private Uri lastPhotoUri;
    /**
     * Cleared when a picture is taken and set again in onImageSaved whether or not the save
     * worked, so at most one capture from the button is in flight.
     */
    private boolean captureEnabled = true;
    private static final String TAG = "CameraActivity";
    /**
     * Set by openCamera from findFrontCameraId even if opening then fails; it is passed to the
     * preview and to the rotation listener.
     */
    private int cameraId;
    private final MediaActionSound shutterSound = new MediaActionSound();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        AppStartTrace.setLauncherActivityOnCreateTime("com.evririo.lockscreen.CameraActivity");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        // A null camera means no camera could be opened, and the activity finishes before any view
        // is built.
        camera = openCamera();

        if (camera == null)
        {
            finish();
            return;
        }

        // Parameter changes are best effort: if the device rejects them, the error is only logged
        // and the preview is still built.
        try
        {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setAutoExposureLock(false);
            parameters.setExposureCompensation(1);
            camera.setParameters(parameters);
        }
        catch(Exception ex)
        {
            Logger.i(TAG, "Error: " + ex);
        }

        cameraPreview = new CameraPreview(this, camera, cameraId);
        cameraPreview.setWillNotDraw(true);

        previewContainer = (FrameLayout) findViewById(R.id.camera_preview);
        previewContainer.addView(cameraPreview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        captureButton = (ImageButton) findViewById(R.id.capture_button);
        captureButton.setOnClickListener(this);

        photoPreview = (ImageView) findViewById(R.id.photo_preview);
        photoPreview.setOnClickListener(this);

        // The listener is given the camera id, and SaveImageTask later reads its camera rotation
        // to turn the saved bitmap.
        orientationHelper = new RotationListener(this).setCameraId(cameraId);

        // Created on the main thread, so handleMessage runs there; the only message it gets is the
        // delayed message 1 sent from onResume.
        mHandler = new Handler(this);
    }

    /**
     * Decodes, rotates and writes the JPEG off the main thread, then in onPostExecute on the main
     * thread registers the file and refreshes the thumbnail.
     */
    private class SaveImageTask extends AsyncTask<byte[], String, String>
    {
        /**
         * Written by saveImage in the background and read in onImageSaved; it stays 0 if saving
         * fails before the EXIF read.
         */
        private int exifOrientation = 0;

        @Override
        protected String doInBackground(byte[]... data)
        {
            return saveImage(data);
        }


        protected String saveImage(byte[]... data)
        {
            FileOutputStream outStream = null;
            boolean result = false;
            File file = null;

            // Write to SD Card
            try
            {
                file = createImageFile();
                // data[0] holds the JPEG bytes from onPictureTaken; any decode or IO failure below
                // is caught and leaves result false, so null is returned.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data[0], 0, data[0].length);
                // Reduced modulo 360, so 450 becomes 90, and 360 becomes 0, which skips the
                // rotation.
                int rotation = orientationHelper.getCameraRotation() % 360;
                if (rotation != 0)
                {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotation);
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    // createBitmap can hand back the same object, so the source is recycled only
                    // when a new bitmap was made.
                    if (rotated != bitmap)
                        bitmap.recycle();
                    bitmap = rotated;
                }
                outStream = new FileOutputStream(file);
                result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
                // Reads the orientation tag back from the written file; if the file has none,
                // ORIENTATION_UNDEFINED is used, which maps to 0 degrees below.
                ExifInterface exif = new ExifInterface(file.toString());
                exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            }
            catch (Exception e)
            {
                Logger.e(TAG, "ImageSavingTask", e);
            }
            finally
            {
                if (outStream != null)
                {
                    try
                    {
                        outStream.close();
                    }
                    catch (IOException e)
                    {
                        Logger.e(TAG, "exception during saving task.doInBackground()", e);
                    }
                }
            }
            // The path is returned only when compress reported success; null makes onImageSaved
            // skip the MediaStore insert.
            return (result) ? file.getAbsolutePath() : null;
        }

        @Override
        protected void onPostExecute(String path)
        {
            onImageSaved(path);
        }

        protected void onImageSaved(String path)
        {
            if (path != null)
            {
                int rotation = 0;
                // 3, 6 and 8 are the EXIF orientation values for 180, 90 and 270 degrees; every
                // other value, undefined included, leaves 0.
                switch (exifOrientation)
                {
                    case 3:
                        rotation = 180;
                        break;
                    case 6:
                        rotation = 90;
                        break;
                    case 8:
                        rotation = 270;
                        break;
                }
                Logger.i(TAG, "--> Inserted Image Orientation: " + rotation);
                insertImage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path, rotation);
                updatePhotoPreview();
                Logger.d(TAG, "onPostExecute");
            }
            // Re-enabled even when path is null, so a failed save does not lock the capture
            // button.
            captureEnabled = true;
        }
    }

    /**
     * Adds a row with the file path, the orientation in degrees and the current time as
     * DATE_TAKEN; updatePhotoPreview sorts on that time, so the new row becomes the thumbnail.
     */
    private void insertImage(Uri uri, String path, int orientation)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, path);
        values.put(MediaStore.Images.Media.ORIENTATION, orientation);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        getContentResolver().insert(uri, values);
        Logger.d(TAG, "insertSelfie " + orientation);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // The preview releases the camera; nulling the field makes onResume open a new one, and
        // capture taps do nothing in the meantime.
        cameraPreview.releaseCamera();
        camera = null;
        // Drops a pending enable message so the rotation listener is not switched on after the
        // activity has paused.
        mHandler.removeMessages(1);
        orientationHelper.disable();
        Logger.d(TAG, "onPause");
    }

    @Override
    public void onResume()
    {
        AppStartTrace.setLauncherActivityOnResumeTime("com.evririo.lockscreen.CameraActivity");
        super.onResume();
        Logger.d(TAG, "onResume");
        // Refreshes the thumbnail on every resume, not only after a capture.
        updatePhotoPreview();

        // After onCreate the field is still set, so openCamera returns the same camera; after
        // onPause it is null, and a new camera is opened and handed to the preview.
        camera = openCamera();
        if (camera == null)
        {
            finish();
            return;
        }
        cameraPreview.setCamera(camera);

        // The rotation listener is switched on through handleMessage 500 ms later rather than at
        // once.
        mHandler.sendEmptyMessageDelayed(1, 500);
    }

    /* (non-Javadoc)
     * @see android.os.Handler.Callback#handleMessage(android.os.Message)
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        // Returns true only for message 1; any other message is left unhandled.
        boolean res = false;
        switch (msg.what)
        {
            case 1:
                res = true;
                orientationHelper.enable();
                break;
        }

        return res;
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.photo_preview:
                if (lastPhotoUri != null)
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(lastPhotoUri, "image/*");
                    // Starts the viewer only when some activity can take the image URI; otherwise
                    // the error is logged and nothing opens.
                    if (intent.resolveActivity(getPackageManager()) != null)
                    {
                        startActivity(intent);
                    }
                    else
                    {
                        Logger.e(TAG, "No Activity found to handle image");
                    }
                }
                break;
            case R.id.capture_button:
                //Make sure we freeze the UI on click of button and unfreeze when Picture taking completes
                if (captureEnabled && camera != null)
                {
                    // takePicture calls shutterCallback and then pictureCallback with the JPEG
                    // bytes; the null skips raw data. captureEnabled is set back in onImageSaved.
                    camera.takePicture(shutterCallback, null, pictureCallback);
                    captureEnabled = false;
                }
                break;
        }
    }

    //This is taking Picture = Shot with Phone
    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback()
    {
        @Override
        public void onPictureTaken(byte[] data, Camera camera)
        {
            // onPause may have released the camera while the picture was being taken, and onResume
            // then opens a new one, so restart the preview, which stops after takePicture, only
            // while a camera is held.
            if (CameraActivity.this.camera != null)
            {
                CameraActivity.this.camera.startPreview();
            }

            //Create save task with image byte array
            SaveImageTask task = new SaveImageTask();
            // The bytes go to SaveImageTask, which does the decoding and file writing in the
            // background and then runs onImageSaved on the main thread.
            task.execute(data);
        }
    };

    private final Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback()
    {
        @Override
        public void onShutter()
        {
            // Plays shutter sound
            shutterSound.play(MediaActionSound.SHUTTER_CLICK);
        }
    };

    /**
     * Finds and opens camera
     */
    private Camera openCamera()
    {
        // Returns the camera already held, as on the first onResume after onCreate; otherwise it
        // opens the chosen camera, and on failure it logs and returns null.
        if (camera != null)
            return camera;
        try
        {
                cameraId = findFrontCameraId();
                Logger.d(TAG, "mOpenedCameraId " + cameraId);
                camera = Camera.open(cameraId);

        }
        catch (Exception e)
        {
            Logger.e(TAG, "getCameraInstance", e);
        }

        return camera;
    }

    private int findFrontCameraId()
    {
        // The index of the first front-facing camera is returned as soon as the loop finds it:
        // with camera 0 facing back and camera 1 facing front, the result is 1.
        int cameraId = 1;

        int numberOfCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo();

        for (int i = 0; i < numberOfCameras; i++)
        {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)
            {
                cameraId = i;
                return cameraId;
            }
        }

        //No front camera found: use camera 1 when there are exactly two cameras, else camera 0
        if (Camera.getNumberOfCameras() != 2)
        {
            cameraId = 0;
        }

        return cameraId;
    }

    private void updatePhotoPreview()
    {
        int orientation = 0;
        lastPhotoUri = null;

        Bitmap bm = null;

        Cursor c = null;
        try
        {
            // Rows are limited to paths containing StartImages, the folder createImageFile writes
            // to, and sorted newest DATE_TAKEN first, so only the first row is read.
            final String[] Columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID };
            //DESC request makes the Cursor query to sort result and return the most recent photo URI.
            c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Columns, MediaStore.Images.Media.DATA + " like ? ", new String[] { "%StartImages%" }, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            if((c != null) && (c.moveToFirst()))
            {
                int columnIndex = c.getColumnIndex(MediaStore.MediaColumns._ID);
                int imageId = c.getInt(columnIndex);
                // The _ID builds the content URI opened by a tap on the thumbnail, and it also
                // picks the micro thumbnail shown in the button.
                lastPhotoUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(imageId));
                bm = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                        imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
                orientation = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
                Logger.d(TAG, "MediaStore.Images.Media.ORIENTATION " + orientation);
            }
        }
        finally
        {
            if (c != null)
            {
                c.close();
            }
        }
        Logger.d(TAG, "updatePhotoPreview");
        // With no matching row bm stays null, which clears the button image, and rotatePreview
        // then does nothing.
        photoPreview.setImageBitmap(bm);
        rotatePreview(orientation, bm);
    }

    /**
     * Builds a center-crop matrix: the bitmap is scaled to fill the preview dimensions and shifted
     * so its middle shows, and the orientation argument is only logged. For example, a 200x100
     * bitmap in a 100x100 view takes the first branch with scale 1 and dx = (100 - 200) / 2 = -50.
     */
    private void rotatePreview(int orientation, Bitmap bmp)
    {
        if (bmp != null)
        {
            Logger.i(TAG, "Angle to rotate Image: " + orientation);
            int bitmapWidth = bmp.getWidth();
            int bitmapHeight = bmp.getHeight();

            int destWidth = (int) getResources().getDimension(R.dimen.selfy_photo_preview_width);
            int destHeight = (int) getResources().getDimension(R.dimen.selfy_photo_preview_height);

            float xScale, yScale;

            float dx = 0, dy = 0;

            if (bitmapWidth * destHeight > destWidth * bitmapHeight)
            {
                //Size of bitmap relative to size of icon
                xScale = (float) destHeight / (float) bitmapHeight;
                //Amount to translate image to center it in view
                float scaledBitmapWidth = bitmapWidth * xScale;
                dx = (destWidth - scaledBitmapWidth) * 0.5f;
                yScale = xScale;
            }
            else
            {
                //Size of bitmap relative to size of icon
                yScale = (float) destWidth / (float) bitmapWidth;
                //Amount to translate image to center it in view
                float scaledBitmapHeight = bitmapHeight * yScale;
                dy = (destHeight - scaledBitmapHeight) * 0.5f;
                xScale = yScale;
            }

            Matrix mat = new Matrix();
            mat.setScale(xScale, yScale);
            // Offsets are rounded by adding 0.5 and truncating, so -50 becomes -49 and 24.6
            // becomes 25.
            mat.postTranslate((int) (dx + 0.5f), (int) (dy + 0.5f));
            photoPreview.setImageMatrix(mat);
        }
    }

    private File createImageFile()
    {
        // The folder name must match the StartImages filter in updatePhotoPreview for saved photos
        // to appear as the thumbnail.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "StartImages");
        if (!dir.exists() && !dir.mkdirs())
        {
            Logger.d(TAG, "failed to create directory");
            // When the folder cannot be made, null is returned; saveImage then fails inside its
            // try block and returns null.
            return null;
        }

        // The timestamp uses the default time zone and has one-second resolution.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File file = new File(dir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        return file;
    }

    @Override
    public void onRotate(int degree)
    {
        // Animates only the capture button and the thumbnail to the given angle, leaving the rest
        // of the layout fixed.
        ObjectAnimator rot1 = ObjectAnimator.ofFloat(findViewById(R.id.capture_button), "rotation", degree);
        ObjectAnimator rot2 = ObjectAnimator.ofFloat(findViewById(R.id.photo_preview), "rotation", degree);
        rot1.start();
        rot2.start();
    }
    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.evririo.lockscreen.CameraActivity");
            super.onStart();
    }

    @Override
    protected void onDestroy()
    {
        // Frees the shutter sound player that was created with the activity.
        shutterSound.release();
        super.onDestroy();
    }
}

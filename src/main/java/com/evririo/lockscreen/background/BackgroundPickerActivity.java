/*
 * On a fresh start it opens the system image picker. The returned URI is loaded through Picasso
 * into a SelectedImageView, scaled to fit the screen's longer side, and a direct file decode is
 * the fallback. Buttons rotate by 90 degrees and zoom in steps. Taps that miss every button toggle
 * the top and bottom bars through a SystemUiHider, while dragging or scaling hides them. Saving
 * takes the view's selected area on the UI thread, stores it in a background task, broadcasts the
 * save action, sets RESULT_OK and finishes. Any non-OK picker result finishes the activity, and
 * the cancel button reopens the picker instead.
 */
package com.evririo.lockscreen.background;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.base.BaseActivity2;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.utils.AppUtils;
import com.evririo.lockscreen.utils.CursorUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.graphics.BitmapResolver;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

/**
 * Lets the user pick an image from the gallery, rotate and zoom it, and save the
 * selected area as the custom background.
 */
public class BackgroundPickerActivity extends BaseActivity2 {
    public static final String TAG = BackgroundPickerActivity.class
            .getSimpleName();
    private View bottomControls;
    private SystemUiHider toolbarController;
    private View topControls;

    private SelectedImageView imageView;

    private Button saveButton;
    private Button cancelButton;

    private ImageButton rotateLeftButton;
    private ImageButton rotateRightButton;

    private ImageButton zoomInButton;
    private ImageButton zoomOutButton;

    /**
     * Counts zoom-in steps, from 0 to 4. Each step scales by 1.5, so the maximum is 1.5^4 ≈ 5.06
     * times. Zoom-out divides by 1.5 only above 0, so the image never shrinks below its loaded
     * size.
     */
    private int zoomLevel = 0;
    /**
     * Picasso holds targets weakly, so this field keeps the target alive until a callback clears
     * it.
     */
    private Target picassoTarget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime(BackgroundPickerActivity.class.getName());
        super.onCreate(savedInstanceState);

        setContentView(R.layout.background_picker);

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                return null;
            }
        };

        bottomControls = findViewById(R.id.fullscreen_content_controls_bottom);
        topControls = findViewById(R.id.fullscreen_content_controls_top);

        imageView = (SelectedImageView) findViewById(R.id.background_image_id);

        saveButton = (Button) findViewById(R.id.bp_save_button);
        saveButton.setOnClickListener(saveClickListener);

        cancelButton = (Button) findViewById(R.id.bp_cancel_button);
        // Cancel does not finish the activity; it reopens the gallery so another image can be
        // chosen.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchGalleryPicker();
            }
        });

        rotateLeftButton = (ImageButton) findViewById(R.id.button_rotate_left);
        rotateLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.rotate(-90);
            }
        });

        rotateRightButton = (ImageButton) findViewById(R.id.button_rotate_right);
        rotateRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.rotate(90);
            }
        });

        zoomInButton = (ImageButton) findViewById(R.id.button_zoom_in);
        zoomInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check passes for levels 0 through 3, so the fourth zoom-in is the last one
                // allowed.
                if (zoomLevel < 4F) {
                    imageView.zoom(1.5F);
                    zoomLevel++;
                }
            }
        });

        zoomOutButton = (ImageButton) findViewById(R.id.button_zoom_out);
        zoomOutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (zoomLevel > 0) {
                    imageView.zoom(1 / 1.5F);
                    zoomLevel--;
                }
            }
        });

        toolbarController = SystemUiHider.getInstance(this, imageView, 2);
        toolbarController.setup();
        toolbarController.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {

            // These values stay 0 until they are first read. A view that still reports 0 height is
            // re-measured on the next visibility change. The animator listener is attached only
            // once, on the call that first reads the duration.
            int bottomHeight, topHeight, animationDuration;
            private boolean mVisible;

            @Override
            public void onVisibilityChange(boolean visible) {
                mVisible = visible;
                if (bottomHeight == 0) {
                    bottomHeight = bottomControls.getHeight();
                }
                if (topHeight == 0) {
                    topHeight = topControls.getHeight();
                }
                if (animationDuration == 0) {
                    animationDuration = getResources().getInteger(
                            android.R.integer.config_shortAnimTime);
                    // mVisible decides the outcome. A fade-in makes the top bar visible when it
                    // starts, and a fade-out removes it from layout (GONE) when it ends, so a
                    // hidden bar doesn't take touches.
                    topControls.animate().setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                            if (mVisible) {
                                topControls.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            if (!mVisible) {
                                topControls.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                        }
                    });
                }

                // When hidden, the bottom bar slides down by its own height and the top bar fades
                // out.
                bottomControls.animate().translationY(visible ? 0 : bottomHeight)
                        .setDuration(animationDuration);
                topControls.animate().alpha(visible ? 1 : 0)
                        .setDuration(animationDuration);
            }
        });

        // The picker opens only on a fresh start. onSaveInstanceState always stores the flag, so a
        // recreated activity, for example after rotation, doesn't reopen it. Posting the launch
        // lets onCreate finish first.
        if (savedInstanceState == null
                || !savedInstanceState.getBoolean(LAUNCH_GALLERY_EXTRA, false)) {
            ExecutorsController.INSTANCE.UI_THREAD.post(new Runnable() {
                @Override
                public void run() {
                    launchGalleryPicker();
                }
            });
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // The event always reaches the views first, so button pressed states and the image's drag
        // or scale state are read after it is handled. The method then always reports the event as
        // consumed.
        super.dispatchTouchEvent(ev);

        boolean isOneOfButtonsPressed = cancelButton.isPressed()
                | saveButton.isPressed()
                | zoomInButton.isPressed()
                | zoomOutButton.isPressed()
                | rotateLeftButton.isPressed()
                | rotateRightButton.isPressed();

        if (imageView.isScaling()
                || imageView.isDragging()) {
            // A move while the image is being dragged or scaled hides the bars so they don't cover
            // the image.
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                if (toolbarController.isVisible()) {
                    toolbarController.hide();
                }
            }
        }

        if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // A finger lift or cancel toggles the bars unless a control button is pressed, so a
            // plain tap on the image shows or hides them.
            if (!isOneOfButtonsPressed) {
                toolbarController.toggle();
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent imageReturnedIntent) {
        // Any non-OK result, such as backing out of the picker, ends the activity; request code 1
        // is the gallery pick.
        if (resultCode != RESULT_OK) {
            finish();
        } else if (requestCode == 1) {
            loadImageFromUri(imageReturnedIntent.getData());
        }
    }

    private void loadImageFromUri(final Uri uri) {
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        RequestCreator creator = BitmapResolver.getInstance().getPicasso().load(uri);
        // Resizing is skipped only when both dimensions are non-positive; if only one is positive,
        // the max still gives a usable size.
        if (metrics.heightPixels <= 0 && metrics.widthPixels <= 0) {
            Logger.w(TAG, "onActivityResult - cannot resize: metrics=" + metrics);
        } else {
            // The target is a square of the longer screen side, and centerInside keeps the aspect
            // ratio. Example: on a 1080x1920 screen the square is 1920, so a 4000x3000 photo
            // becomes 1920x1440.
            final int rsize = Math.max(metrics.heightPixels, metrics.widthPixels);
            creator = creator.centerInside().resize(rsize, rsize);
        }
        picassoTarget = new Target() {
            @Override
            public void onBitmapLoaded(final Bitmap bitmap, final Picasso.LoadedFrom from) {
                showBitmap(bitmap);
                picassoTarget = null;
            }

            private void showBitmap(Bitmap bitmap) {
                imageView.setImageBitmap(bitmap);
                imageView.invalidate();
            }

            // If Picasso fails, it reads the image's file path from MediaStore and decodes it; if
            // that also yields nothing, the view is left unchanged.
            @Override
            public void onBitmapFailed(final Drawable errorDrawable) {
                // Fall back to decoding the file directly
                final Bitmap bitmap = decodeBitmapFromUri(uri);
                if (bitmap != null) {
                    showBitmap(bitmap);
                }
                picassoTarget = null;
            }

            @Override
            public void onPrepareLoad(final Drawable placeHolderDrawable) {
                // NOP
            }
        };
        creator.into(picassoTarget);
    }

    /**
     * Returns null when the query has no row or no DATA column; the cursor is closed on every
     * path.
     */
    @Nullable
    private Bitmap decodeBitmapFromUri(final Uri uri) {
        final String[] filePathColumn = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = CursorUtils.requireCursor(getContentResolver().query(uri, filePathColumn, null, null, null));
            if (!cursor.moveToFirst()) {
                return null;
            }
            final int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            if (columnIndex < 0) {
                return null;
            }
            return BitmapFactory.decodeFile(cursor.getString(columnIndex));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static final String LAUNCH_GALLERY_EXTRA = "launch_gallery_extra";

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(LAUNCH_GALLERY_EXTRA, true);
        super.onSaveInstanceState(outState);
    }

    private void launchGalleryPicker() {
        // Request code 1 matches the check in onActivityResult. Without an app that handles the
        // pick, the activity finishes.
        final Intent photoPickerIntent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        try {
            startActivityForResult(photoPickerIntent, 1);
        } catch (ActivityNotFoundException e) {
            Logger.e(TAG, "", e);
            finish();
        }
    }

    /**
     * onPreExecute runs on the UI thread, so the selected area is read from the view there. Only
     * the bitmap is passed to the background step. The progress dialog cannot be cancelled.
     */
    private final class SaveImageTask extends AsyncTask<Void, Void, Boolean> {
        Bitmap selectedArea;

        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            Context context = BackgroundPickerActivity.this;
            progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait),
                    context.getString(R.string.saving_image), true, false);
            selectedArea = imageView.getSelectedArea();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = Boolean.FALSE;
            try {
                if (selectedArea != null) {
                    Application application = Application.getInstance();
                    // The name "custom_background_image" is the one BackgroundReceiver resolves
                    // with getFileStreamPath for the wallpaper path.
                    com.evririo.lockscreen.background.BackgroundStorage
                            .saveBitmap(application, selectedArea, "custom_background_image");
                    result = Boolean.TRUE;
                    Intent intent = new Intent(
                            "intent_action_save_background");
                    AppUtils.sendBroadcastToReceivers(application, intent);
                    // RESULT_OK is set only after a successful save. If the selection is null or
                    // the save throws, the result stays false.
                    setResult(RESULT_OK, intent);
                }
            } catch (Exception e) {
                Logger.w(TAG, e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressDialog.dismiss();
            // The activity finishes whether or not the save succeeded.
            finish();
        }
    }

    private View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger.i(TAG, "IMAGE SAVER!!!!!!");
            Logger.i(TAG, Environment.getExternalStorageDirectory()
                    .getAbsolutePath() + "");
            // Disabling the button keeps a second tap from starting another save task while this
            // one runs.
            view.setEnabled(false);
            new SaveImageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    };

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(BackgroundPickerActivity.class.getName());
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(BackgroundPickerActivity.class.getName());
        super.onStart();
    }
}

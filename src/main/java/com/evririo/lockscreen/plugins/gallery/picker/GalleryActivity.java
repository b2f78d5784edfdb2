package com.evririo.lockscreen.plugins.gallery.picker;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.gallery.ImageData;
import com.evririo.lockscreen.plugins.gallery.picker.store.GalleryMediaStore;
import com.evririo.lockscreen.utils.Logger;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the images of the personal gallery: a grid of the device's images, the chosen ones
 * checked. A tap toggles an image; Done stores the choice (see {@link GalleryMediaStore}), each
 * image becoming one screen of the gallery plugin.
 */
public class GalleryActivity extends Activity {

    private static final String TAG = GalleryActivity.class.getSimpleName();
    private static final int STORAGE_PERMISSION_REQUEST = 1;

    /**
     * The chosen images by path, in the order they were chosen.
     */
    private final Map<String, ImageData> chosen = new LinkedHashMap<>();
    private final List<ImageData> deviceImages = new ArrayList<>();
    private ImagesAdapter adapter;
    private View emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_picker_layout);
        emptyView = findViewById(R.id.gallery_picker_empty);

        for (ImageData image : GalleryMediaStore.load(this)) {
            chosen.put(image.getPath(), image);
        }

        final GridView grid = (GridView) findViewById(R.id.gallery_picker_grid);
        adapter = new ImagesAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ImageData image = deviceImages.get(position);
                if (chosen.remove(image.getPath()) == null) {
                    chosen.put(image.getPath(), image);
                }
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.gallery_picker_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GalleryMediaStore.save(GalleryActivity.this, new ArrayList<>(chosen.values()));
                finish();
            }
        });

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == STORAGE_PERMISSION_REQUEST) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImages();
            } else {
                // Without storage access there is nothing to pick from.
                finish();
            }
        }
    }

    private void loadImages() {
        new AsyncTask<Void, Void, List<ImageData>>() {
            @Override
            protected List<ImageData> doInBackground(Void... params) {
                return queryDeviceImages();
            }

            @Override
            protected void onPostExecute(List<ImageData> images) {
                deviceImages.clear();
                deviceImages.addAll(images);
                emptyView.setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * The device's images, newest first.
     */
    private List<ImageData> queryDeviceImages() {
        final List<ImageData> images = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.ORIENTATION},
                    null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            while (cursor != null && cursor.moveToNext()) {
                final String path = cursor.getString(1);
                if (path != null) {
                    images.add(new ImageData(null, path, cursor.getInt(0), cursor.getInt(2)));
                }
            }
        } catch (RuntimeException e) {
            Logger.e(TAG, "queryDeviceImages", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return images;
    }

    private class ImagesAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return deviceImages.size();
        }

        @Override
        public ImageData getItem(int position) {
            return deviceImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return deviceImages.get(position).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.gallery_picker_item, parent, false);
            }
            final ImageData image = getItem(position);
            final ImageView imageView = (ImageView) view.findViewById(R.id.gallery_picker_image);
            final int size = getResources().getDimensionPixelSize(R.dimen.gallery_picker_thumbnail_size);
            Picasso.with(GalleryActivity.this).load(new File(image.getPath()))
                    .resize(size, size).centerCrop().into(imageView);
            ((CheckBox) view.findViewById(R.id.gallery_picker_check)).setChecked(chosen.containsKey(image.getPath()));
            return view;
        }
    }
}

/*
 * Tries local sources for an image before the network. For albums it first tries the MediaStore
 * album art for the given id; for any type it then tries a JPEG saved earlier by BitmapFileStore.
 * A local hit is put into the memory cache and handed to the SearchListener. A miss starts an
 * ImageDownloader at 600x600, and that outcome goes to the DownloadListener2 instead.
 */
package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.evririo.lockscreen.Application;

class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private final ImageSearcher.Type type;
    private final String searchString;
    private final String cacheKey;
    private final ImageSearchCache.SearchListener listener;
    private final int id;
    private ImageDownloader.DownloadListener2 downloadListener;

    public ImageLoadTask(ImageSearcher.Type type, int id, String cacheKey, String searchString,
                         ImageSearchCache.SearchListener listener, ImageDownloader.DownloadListener2 downloadListener) {
        this.type = type;
        this.searchString = searchString;
        this.cacheKey = cacheKey;
        this.listener = listener;
        this.id = id;
        this.downloadListener = downloadListener;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        Bitmap bitmap = null;
        if (type == ImageSearcher.Type.Album){
            bitmap = loadAlbumArt(id);
        }
        // The file name uses the same type-plus-string key that ImageSearcher uses when it saves,
        // so images downloaded earlier are found here on later loads.
        return bitmap == null ? BitmapFileStore.loadImage(Application.getInstance(), ImageSearcher.cacheKey(type, searchString)) : bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            BitmapCache.putBitmap(cacheKey, bitmap);
            listener.onComplete(bitmap);
        } else {
            new ImageDownloader().download(type, searchString,
                    new com.evririo.lockscreen.ui.utils.ImageSize(600, 600), downloadListener);
        }
    }

    private Bitmap loadAlbumArt(int trackId) {
        // Album id 42 gives ".../audio/albumart/42"; any exception, such as there being no art for
        // that id, is swallowed and leaves null, so the file store is tried next.
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), trackId);
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(Application.getInstance().getContentResolver(), uri);
        } catch (Exception ignored) {
        }
        return bitmap;
    }
}

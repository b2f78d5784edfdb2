/*
 * Looks up an image URL and fetches the bitmap in a background AsyncTask, then reports on the main
 * thread through DownloadListener2. The listener gets onSuccess with the bitmap, or onFailure when
 * either the URL lookup or the fetch yields null. Each download call creates its own task and its
 * own DiscogsImageSource, so calls share nothing.
 */
package com.evririo.lockscreen.plugins.musicplayer.imagedownload;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.ui.utils.ImageSize;

class ImageDownloader {

    public void download(ImageSearcher.Type type, String searchString, ImageSize requestedSize, DownloadListener2 listener) {
        DownloadTask task = new DownloadTask(type, searchString, requestedSize, listener);
        // execute() queues the task on AsyncTask's default serial executor together with the app's
        // other executed tasks, and onPostExecute then runs on the main thread.
        task.execute();
    }

    private class DownloadTask extends AsyncTask<Void, Void, Bitmap> {
        private final ImageSearcher.Type type;
        private final String searchString;
        private final DownloadListener2 listener;
        private final ImageSize size;

        public DownloadTask(ImageSearcher.Type type, String searchString, ImageSize size, DownloadListener2 listener) {
            this.type = type;
            this.searchString = searchString;
            this.size = size;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return fetchBitmap();
        }

        protected Bitmap fetchBitmap(Void... params) {
            Bitmap bitmap;
            String imageUrl = getImageUrl();
            // A null URL skips the image request entirely and leads straight to onFailure.
            bitmap = imageUrl != null ? VolleySyncLoader.getImageSync(imageUrl) : null ;
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                listener.onSuccess(bitmap);
            } else {
                listener.onFailure();
            }
        }

        private String getImageUrl() {
            ImageSource source = new DiscogsImageSource();
            return source.getImageUri(searchString, type);
        }
    }

    interface DownloadListener2 {

        void onSuccess(@NonNull Bitmap result);

        void onFailure();
    }
}

package com.evririo.lockscreen.mznotifications;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.evririo.lockscreen.mznotifications.utils.ImageCache;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves the images of magazine notifications from {@link ImageCache}, read-only, so that the
 * system can draw them in the notification
 * ({@code content://<package>.magazinesdk.NotificationImageProvider/<cache key>}).
 */
public class NotificationImageProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        final String key = uri.getLastPathSegment();
        // Cache keys are hex hashes; anything else is no cache entry.
        if (key == null || !key.matches("[0-9a-f]+")) {
            throw new FileNotFoundException(uri.toString());
        }
        // DiskLruCache keeps value 0 of an entry in the file "<key>.0".
        final File file = new File(ImageCache.getCacheFile(getContext()), key + ".0");
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read-only");
    }
}

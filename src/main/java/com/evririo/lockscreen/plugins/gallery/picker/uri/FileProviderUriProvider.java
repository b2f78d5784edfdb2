package com.evririo.lockscreen.plugins.gallery.picker.uri;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.evririo.lockscreen.utils.AppUtils;

import java.io.File;
import java.util.List;

/**
 * Android 7 and later: a content URI of the app's FileProvider, readable by the apps it is granted
 * to.
 */
public class FileProviderUriProvider implements ShareUriProvider {

    private final Context context;

    public FileProviderUriProvider(Context context) {
        this.context = context;
    }

    @Override
    public Uri resolveUri(String path) {
        return AppUtils.getFileUri(new File(path), context);
    }

    @Override
    public void grantUriPermissions(Uri uri, List<ResolveInfo> infos) {
        for (ResolveInfo info : infos) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }
}

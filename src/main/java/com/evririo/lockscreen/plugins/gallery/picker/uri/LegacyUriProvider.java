package com.evririo.lockscreen.plugins.gallery.picker.uri;

import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * Before Android 7: a plain file URI, which needs no grant.
 */
public class LegacyUriProvider implements ShareUriProvider {

    @Override
    public Uri resolveUri(String path) {
        return Uri.fromFile(new File(path));
    }

    @Override
    public void grantUriPermissions(Uri uri, List<ResolveInfo> infos) {
    }
}

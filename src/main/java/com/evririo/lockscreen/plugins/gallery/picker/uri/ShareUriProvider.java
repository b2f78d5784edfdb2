package com.evririo.lockscreen.plugins.gallery.picker.uri;

import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Turns the path of a gallery image into a URI that other apps may open.
 */
public interface ShareUriProvider {

    Uri resolveUri(String path);

    /**
     * Lets each of the given activities read the URI.
     */
    void grantUriPermissions(Uri uri, List<ResolveInfo> infos);
}

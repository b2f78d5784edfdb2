package com.evririo.lockscreen.agent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evririo.lockscreen.utils.AppUtils;

import java.io.File;

/**
 * Android 7 and later: the APK is offered through the app's FileProvider, since file:// URIs may
 * no longer leave the app; the installer is granted read access to it.
 */
class NougatInstallerHandler implements InstallerHandler {

    /**
     * PackageManager.INSTALL_REPLACE_EXISTING (hidden).
     */
    private static final int INSTALL_REPLACE_EXISTING = 2;

    @Override
    public Uri createInstallUri(final File file, final Context context) {
        return AppUtils.getFileUri(file, context);
    }

    @Override
    public Intent createInstallIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    @Override
    public int getInstallFlags() {
        return INSTALL_REPLACE_EXISTING;
    }
}

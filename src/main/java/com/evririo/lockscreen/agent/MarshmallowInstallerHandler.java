package com.evririo.lockscreen.agent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Before Android 7: the APK is handed over by its file:// URI.
 */
class MarshmallowInstallerHandler implements InstallerHandler {

    /**
     * PackageManager.INSTALL_REPLACE_EXISTING (hidden).
     */
    private static final int INSTALL_REPLACE_EXISTING = 2;

    @Override
    public Uri createInstallUri(final File file, final Context context) {
        return Uri.fromFile(file);
    }

    @Override
    public Intent createInstallIntent(final Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public int getInstallFlags() {
        return INSTALL_REPLACE_EXISTING;
    }
}

/*
 * Per-version strategy PackageInstaller uses to build an APK's install URI, the install intent and
 * the flags for the reflective install.
 */
package com.evririo.lockscreen.agent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public interface InstallerHandler {

    Uri createInstallUri(final File file, final Context context);

    Intent createInstallIntent(final Uri uri);

    @SuppressWarnings("WrongConstant")
	int getInstallFlags();
}

package com.evririo.start.api;

import android.content.ComponentName;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.InvalidObjectException;

/**
 * Checks the info bundle that an external plugin app sends before a starter is made from it.
 */
public final class PluginBundleValidator {

    private PluginBundleValidator() {
    }

    /**
     * @throws InvalidObjectException when the bundle has no component name or no title
     */
    public static void validate(Bundle bundle) throws InvalidObjectException {
        if (bundle == null) {
            throw new InvalidObjectException("no plugin info");
        }
        if (!(bundle.getParcelable("componentName") instanceof ComponentName)) {
            throw new InvalidObjectException("missing componentName");
        }
        if (TextUtils.isEmpty(bundle.getString("title1"))) {
            throw new InvalidObjectException("missing title1");
        }
    }
}

/*
 * Defers building a launch Intent until a Context is supplied; each implementation captures its
 * own target and extras.
 */
package com.evririo.lockscreen.mznotifications;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.KeepClass;

public interface IntentBuilder extends KeepClass {
    Intent build(@NonNull Context context);
}

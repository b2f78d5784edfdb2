/*
 * Contract for looking up a device MAC address as a string.
 */
package com.evririo.lockscreen.utils.mac;

import android.content.Context;

public interface MacAddressProvider {
        String getMacAddress2(Context context);
}

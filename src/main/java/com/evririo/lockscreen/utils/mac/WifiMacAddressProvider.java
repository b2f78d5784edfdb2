/*
 * Reads the MAC reported by the Wi-Fi manager's current connection info and strips its colons, so
 * "02:AB:CD" becomes "02ABCD". A missing service or a null address gives an empty string.
 */
package com.evririo.lockscreen.utils.mac;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.common.base.Strings;

public class WifiMacAddressProvider implements MacAddressProvider {
        @Override
        public String getMacAddress2 (Context context) {
                final WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    return Strings.nullToEmpty(wm.getConnectionInfo().getMacAddress()).replace(":", "");
                }
                return "";
        }
}

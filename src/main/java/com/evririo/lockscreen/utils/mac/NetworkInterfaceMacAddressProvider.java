/*
 * Reads the MAC of the interface named wlan0 from the Java network interface list and formats it
 * as colon-separated uppercase hex.
 */
package com.evririo.lockscreen.utils.mac;

import android.content.Context;

import com.evririo.lockscreen.utils.Logger;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

public class NetworkInterfaceMacAddressProvider implements MacAddressProvider {
    private static final String TAG = NetworkInterfaceMacAddressProvider.class.getSimpleName();

    @Override
    public String getMacAddress2 (Context context) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface networkInterface : interfaces) {
                // Only the first matching name counts, and the match ignores case. If none
                // matches, or anything throws, the method falls through to an empty string.
                if (networkInterface.getName().equalsIgnoreCase("wlan0")) {
                    byte[] addrBytes = networkInterface.getHardwareAddress();

                    if (addrBytes == null) {
                        return "";
                    }

                    StringBuilder builder = new StringBuilder();

                    for (byte addrByte : addrBytes) {
                        // %02X prints a byte unsigned, so bytes {0x02, 0xAB} build "02:AB:", and
                        // the trailing colon is then cut to give "02:AB".
                        builder.append(String.format("%02X:", addrByte));
                    }

                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }

                    return builder.toString();
                }
            }
        } catch (Exception exc) {
            Logger.e(TAG, "getMacAddress() - exception was thrown!", exc);
        }
        return "";
    }
}

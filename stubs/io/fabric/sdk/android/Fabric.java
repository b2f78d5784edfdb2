/*
 * Stand-in for Fabric (not served by any registry): holds the kits the app starts. There is no crash-report
 * service here.
 */
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static final List<Kit> kits = new ArrayList<>();

    public static synchronized void with(Context context, Kit... started) {
        for (Kit kit : started) {
            kits.add(kit);
        }
    }

    public static synchronized boolean isInitialized() {
        return !kits.isEmpty();
    }

    public static synchronized <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : kits) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}

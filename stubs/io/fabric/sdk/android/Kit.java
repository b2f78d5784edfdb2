/*
 * Stand-in for Fabric (not served by any registry), the host of the Crashlytics kit.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}

/*
 * A subtype of AppLifecycleListener that adds no members of its own.
 */
package com.evririo.lockscreen.appservices.lifecycle;

public interface AppLifecycleExtension extends AppLifecycleListener {
}

package com.evririo.lockscreen.plugins.external;

import android.os.Binder;

/**
 * Stands for the connection of an external plugin that the server announced but whose app is
 * not connected; such a plugin shows only the content the server gave.
 */
public class DummyBinder extends Binder {
}

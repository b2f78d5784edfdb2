package com.evririo.lockscreen;

/**
 * Callback with int parameter
 */
public interface IntCallback {
    void accept(int args);
}

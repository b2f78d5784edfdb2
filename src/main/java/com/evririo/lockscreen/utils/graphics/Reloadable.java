/*
 * Package-private interface with a single no-argument reset method.
 */
package com.evririo.lockscreen.utils.graphics;

interface Reloadable {

    void reset();
}

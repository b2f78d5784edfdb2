/*
 * Read-only contract exposing a string name and a string value.
 */
package com.evririo.lockscreen.utils.transport;

public interface NameValuePair {
    String getName();

    String getValue();
}

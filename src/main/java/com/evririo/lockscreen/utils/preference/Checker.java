/*
 * Contract for deciding whether a string value is acceptable.
 */
package com.evririo.lockscreen.utils.preference;

public interface Checker {

    boolean isValid(String value);
}

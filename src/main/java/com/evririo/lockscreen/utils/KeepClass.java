package com.evririo.lockscreen.utils;

/**
 * Marker for classes that are read and written by reflection (Gson, OrmLite): their names and
 * members must be kept as they are.
 */
public interface KeepClass {
}

package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;

/**
 * Where a starter's extra view (banner, next article) is placed. Stored by name (ENUM_STRING).
 */
public enum Position implements KeepClass {
    TOP,
    BOTTOM
}

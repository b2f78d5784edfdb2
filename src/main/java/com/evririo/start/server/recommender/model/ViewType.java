package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;

/**
 * Kind of extra view a {@link StarterUIConfiguration} places. Stored by name (ENUM_STRING).
 */
public enum ViewType implements KeepClass {
    BANNER,
    NEXT_ARTICLE
}

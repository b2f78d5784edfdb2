package com.evririo.lockscreen.theme;

/**
 * Kind of a theme option, with the resource type name under which a theme package defines it.
 */
public enum ResourceType {
    STRING("string"),
    DRAWABLE("drawable"),
    DIMEN("dimen"),
    COLOR("color"),
    BOOLEAN("bool"),
    /**
     * A string holding the path of an image file.
     */
    IMAGE_PATH("string");

    /**
     * The type name passed to {@link android.content.res.Resources#getIdentifier}.
     */
    public final String defType;

    ResourceType(String defType) {
        this.defType = defType;
    }
}

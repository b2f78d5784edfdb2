package com.evririo.lockscreen.pushmessaging.segmentation;

import android.support.annotation.NonNull;

/**
 * A stored segmentation tag as it is merged into the push tags.
 */
class SegmentationEntry {
    final String key;
    final String value;

    private SegmentationEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @NonNull
    static SegmentationEntry fromSetter(@NonNull SegmentationSetter setter) {
        return new SegmentationEntry(setter.getKey(), setter.getValue());
    }
}

package com.evririo.lockscreen.pushmessaging.segmentation;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One segmentation tag sent by the server in a SEGMENTATION_PARAMETER setter, stored one row per
 * key. The stored rows are merged into the push tags by {@link SegmentationMerger}.
 */
@DatabaseTable(tableName = "segmentation_parameters")
public class SegmentationSetter implements KeepClass {

    @SerializedName("key")
    @DatabaseField(columnName = "key", id = true)
    private String key;

    @SerializedName("value")
    @DatabaseField(columnName = "value")
    private String value;

    /** Needed by Gson and ORMLite. */
    SegmentationSetter() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "SegmentationSetter{key=" + key + ", value=" + value + '}';
    }
}

package com.evririo.start.server.recommender.model;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.customization.handling.DataCompletable;
import com.evririo.lockscreen.plugins.rss.AdTypes;
import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The native ads shown in a starter (or the sliding menu): ad type and unit, where the first ad
 * goes ({@link #getOffset()}) and how often one follows ({@link #getRecurring()}). One row per
 * target starter; read from the data of a "NATIVE_AD" {@link GeneralSetter}, whose enable flag
 * it takes.
 */
@DatabaseTable(tableName = "native_ads_data")
public class NativeAdsData implements KeepClass, DataCompletable {

    public static final String COLUMN_TARGET_STARTER = "target_starter";

    @SerializedName("targetStarter")
    @DatabaseField(columnName = COLUMN_TARGET_STARTER, id = true)
    private String targetStarter;

    @SerializedName("adType")
    @DatabaseField(columnName = "ad_type", dataType = DataType.ENUM_STRING)
    private AdTypes adType;

    @SerializedName("unitId")
    @DatabaseField(columnName = "unit_id")
    private String unitId;

    @SerializedName("offset")
    @DatabaseField(columnName = "offset")
    private int offset;

    @SerializedName("recurring")
    @DatabaseField(columnName = "recurring")
    private int recurring;

    @SerializedName("maxRetry")
    @DatabaseField(columnName = "max_retry")
    private int maxRetry;

    @DatabaseField(columnName = "enabled")
    private boolean enabled;

    @Override
    public void completeDataAfterParsing(@NonNull GeneralSetter setter) {
        enabled = setter.isEnable();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTargetStarter() {
        return targetStarter;
    }

    public void setTargetStarter(String targetStarter) {
        this.targetStarter = targetStarter;
    }

    public AdTypes getAdType() {
        return adType;
    }

    public void setAdType(AdTypes adType) {
        this.adType = adType;
    }

    public String getUnitId() {
        return unitId;
    }

    public int getOffset() {
        return offset;
    }

    public int getRecurring() {
        return recurring;
    }

    public int getMaxRetry() {
        return maxRetry;
    }

    @Override
    public String toString() {
        return "NativeAdsData{targetStarter='" + targetStarter + "', enabled=" + enabled + ", adType=" + adType
                + ", unitId='" + unitId + "', offset=" + offset + ", recurring=" + recurring
                + ", maxRetry=" + maxRetry + '}';
    }
}

package com.evririo.start.server.recommender.model;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.customization.handling.DataCompletable;
import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The banner ad (provider and unit) shown in a starter; one row per target starter. Read from
 * the data of a "BANNER_AD" {@link GeneralSetter}.
 */
@DatabaseTable(tableName = "banner_ad_data")
public class BannerAdData implements KeepClass, DataCompletable {

    public static final String COLUMN_TARGET_STARTER = "target_starter";

    @SerializedName("targetStarter")
    @DatabaseField(columnName = COLUMN_TARGET_STARTER, id = true)
    private String targetStarter;

    @SerializedName("unitId")
    @DatabaseField(columnName = "unit_id")
    private String unitId;

    @SerializedName("provider")
    @DatabaseField(columnName = "provider")
    private String provider;

    /**
     * The name of the setter that brought this data.
     */
    @DatabaseField(columnName = "setter_name")
    private String setterName;

    @Override
    public void completeDataAfterParsing(@NonNull GeneralSetter setter) {
        setterName = setter.getName();
    }

    public String getTargetStarter() {
        return targetStarter;
    }

    public void setTargetStarter(String targetStarter) {
        this.targetStarter = targetStarter;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getSetterName() {
        return setterName;
    }

    public void setSetterName(String setterName) {
        this.setterName = setterName;
    }

    @Override
    public String toString() {
        return "BannerAdData{targetStarter='" + targetStarter + "', provider='" + provider
                + "', unitId='" + unitId + "', setterName='" + setterName + "'}";
    }
}

package com.evririo.start.server.recommender.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evririo.lockscreen.plugins.rss.AdTypes;
import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Ads inside a reader starter: which ad types, and one ad every {@link #getAdFrequency()} items.
 * Stored one row per target starter and ad type (see {@link #generateId()}). Read from the data
 * of an "AD_CONFIGURATION" {@link GeneralSetter}, whose enable flag it takes.
 */
@DatabaseTable(tableName = "ad_configuration")
public class AdConfiguration implements KeepClass {

    public static final String DATA_TYPE = "AD_CONFIGURATION";
    public static final String COLUMN_TARGET_STARTER = "target_starter";

    @DatabaseField(columnName = "id", id = true)
    private String id;

    @SerializedName("targetStarter")
    @DatabaseField(columnName = COLUMN_TARGET_STARTER)
    private String targetStarter;

    @SerializedName("adFrequency")
    @DatabaseField(columnName = "ad_frequency")
    private int adFrequency;

    @SerializedName("adType")
    @DatabaseField(columnName = "ad_type", dataType = DataType.SERIALIZABLE)
    private ArrayList<AdTypes> adTypes = new ArrayList<>();

    @DatabaseField(columnName = "enabled")
    private boolean enabled;

    public AdConfiguration() {
    }

    public AdConfiguration(@NonNull AdConfiguration other) {
        id = other.id;
        targetStarter = other.targetStarter;
        adFrequency = other.adFrequency;
        enabled = other.enabled;
        setAdTypes(other.adTypes);
    }

    public static boolean isAdConfiguration(@NonNull GeneralSetter setter) {
        return DATA_TYPE.equals(setter.getDataType());
    }

    public static AdConfiguration fromSetter(@NonNull GeneralSetter setter, @NonNull Gson gson) {
        final AdConfiguration configuration = gson.fromJson(setter.getData(), AdConfiguration.class);
        if (configuration != null) {
            configuration.setEnabled(setter.isEnable());
            if (configuration.adTypes == null) {
                configuration.adTypes = new ArrayList<>();
            }
        }
        return configuration;
    }

    /**
     * @param csv ad type values separated by commas, e.g. "AdMob,Mobitech_banner"; unknown
     *            values are skipped
     * @return the ad types, never null
     */
    @NonNull
    public static List<AdTypes> parseAdTypes(String csv) {
        final List<AdTypes> result = new ArrayList<>();
        if (TextUtils.isEmpty(csv)) {
            return result;
        }
        for (String value : csv.split(",")) {
            for (AdTypes type : AdTypes.values()) {
                if (type.getValue().equalsIgnoreCase(value.trim())) {
                    result.add(type);
                }
            }
        }
        return result;
    }

    /**
     * The id is {@code <target starter>_<ad types>}, e.g. "rss_0_ADMOB".
     */
    public void generateId() {
        final StringBuilder sb = new StringBuilder(String.valueOf(targetStarter));
        for (AdTypes type : getAdType()) {
            sb.append('_').append(type.name());
        }
        id = sb.toString();
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getAdFrequency() {
        return adFrequency;
    }

    public void setAdFrequency(int adFrequency) {
        this.adFrequency = adFrequency;
    }

    /**
     * @return the ad types; the list itself, so changes to it stay in this configuration
     */
    public List<AdTypes> getAdType() {
        if (adTypes == null) {
            adTypes = new ArrayList<>();
        }
        return adTypes;
    }

    public void setAdTypes(List<AdTypes> adTypes) {
        this.adTypes = adTypes == null ? null : new ArrayList<>(adTypes);
    }

    public String getTargetStarter() {
        return targetStarter;
    }

    public void setTargetStarter(String targetStarter) {
        this.targetStarter = targetStarter;
    }

    @Override
    public String toString() {
        return "AdConfiguration{id='" + id + "', targetStarter='" + targetStarter + "', enabled=" + enabled
                + ", adFrequency=" + adFrequency + ", adTypes=" + adTypes + '}';
    }
}

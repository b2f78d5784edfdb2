package com.evririo.start.server.recommender.model;

import android.support.annotation.NonNull;
import android.support.annotation.StringDef;
import android.text.TextUtils;

import com.evririo.lockscreen.customization.handling.DataCompletable;
import com.evririo.lockscreen.utils.KeepClass;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * An interstitial shown when a starter's event happens. The trigger
 * ({@code <target starter>/<event>}) identifies it. Read from the data of an "INTERSTITIAL"
 * {@link GeneralSetter}, whose name and enable flag it takes.
 */
@DatabaseTable(tableName = "interstitial_data")
public class InterstitialData implements KeepClass, DataCompletable {

    /**
     * The ad networks an interstitial can come from.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ADMOB})
    public @interface Provider {
    }

    public static final String ADMOB = "AdMob";

    @DatabaseField(columnName = "trigger", id = true)
    private String trigger;

    @SerializedName("targetStarter")
    @DatabaseField(columnName = "target_starter")
    private String targetStarter;

    @SerializedName("event")
    @DatabaseField(columnName = "event")
    private String event;

    @SerializedName("unitId")
    @DatabaseField(columnName = "unit_id")
    private String unitId;

    @SerializedName("provider")
    @DatabaseField(columnName = "provider")
    private String provider = ADMOB;

    @SerializedName("enablePreloading")
    @DatabaseField(columnName = "enable_preloading")
    private boolean enablePreloading;

    @SerializedName("noDelay")
    @DatabaseField(columnName = "no_delay")
    private boolean noDelay;

    /**
     * At most this many displays per cooldown period; 0 or less means no cap.
     */
    @SerializedName("displayCountCap")
    @DatabaseField(columnName = "display_count_cap")
    private int displayCountCap;

    /**
     * In minutes.
     */
    @SerializedName("displayCountCooldownPeriod")
    @DatabaseField(columnName = "display_count_cooldown_period")
    private long displayCountCooldownPeriod;

    @DatabaseField(columnName = "setter_name")
    private String setterName;

    @DatabaseField(columnName = "enabled")
    private boolean enabled = true;

    @Override
    public void completeDataAfterParsing(@NonNull GeneralSetter setter) {
        setterName = setter.getName();
        enabled = setter.isEnable();
        trigger = targetStarter + "/" + event;
        normalizeProvider();
    }

    /**
     * A missing provider means AdMob, and a known provider gets its canonical spelling.
     */
    public void normalizeProvider() {
        if (TextUtils.isEmpty(provider) || ADMOB.equalsIgnoreCase(provider)) {
            provider = ADMOB;
        }
    }

    public String getTrigger() {
        return trigger;
    }

    public void setTrigger(String trigger) {
        this.trigger = trigger;
    }

    public String getTargetStarter() {
        return targetStarter;
    }

    public void setTargetStarter(String targetStarter) {
        this.targetStarter = targetStarter;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getSetterName() {
        return setterName;
    }

    public void setSetterName(String setterName) {
        this.setterName = setterName;
    }

    public boolean isEnablePreloading() {
        return enablePreloading;
    }

    public void setEnablePreloading(boolean enablePreloading) {
        this.enablePreloading = enablePreloading;
    }

    public boolean isNoDelay() {
        return noDelay;
    }

    public void setNoDelay(boolean noDelay) {
        this.noDelay = noDelay;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Provider
    public String getProvider() {
        return provider;
    }

    public int getDisplayCountCap() {
        return displayCountCap;
    }

    public long getDisplayCountCooldownPeriod() {
        return displayCountCooldownPeriod;
    }

    @Override
    public String toString() {
        return "InterstitialData{trigger='" + trigger + "', enabled=" + enabled + ", provider='" + provider
                + "', unitId='" + unitId + "', setterName='" + setterName + "', preloading=" + enablePreloading
                + ", noDelay=" + noDelay + ", cap=" + displayCountCap + "/" + displayCountCooldownPeriod + "min}";
    }
}

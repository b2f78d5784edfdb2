/*
 * Holds a per-starter red-dot schedule that arrives as JSON inside a GeneralSetter and is stored
 * through an ORMLite Dao keyed by the target starter. fromSetter parses it and copies the setter's
 * enable flag, and isValid screens the result. persist then deletes the row when disabled or
 * writes it otherwise. calculateShowTime sets the next show time from the interval, counted as
 * minutes.
 */
package com.evririo.start.server.recommender.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;
import java.util.Random;

public class RedDotData implements KeepClass {

    private static final String TAG = RedDotData.class.getSimpleName();
    private static final String DATA_TYPE = "RED_DOT_DATA";

    public static final String COLUMN_TARGET_STARTER = "target_starter";
    private final String COLUMN_INTERVAL = "interval";
    private final String COLUMN_SHOW_TIME = "show_time";

    @SerializedName(value = "targetStarter")
    @DatabaseField(columnName = COLUMN_TARGET_STARTER, id = true)
    private String mTargetStarter;

    @SerializedName(value = "interval")
    @DatabaseField(columnName = COLUMN_INTERVAL)
    private long mInterval;

    @SerializedName(value = "enable")
    @DatabaseField(persisted = false)
    private boolean mIsEnabled;

    @DatabaseField(columnName = COLUMN_SHOW_TIME)
    private long mShowTime;

    public static boolean isRedDotData(@NonNull GeneralSetter data) {
        return DATA_TYPE.equals(data.getDataType());
    }

    public static RedDotData fromSetter(@NonNull GeneralSetter generalSetter, @NonNull Gson gson) {
        RedDotData redDotData = gson.fromJson(generalSetter.getData(), RedDotData.class);
        // The setter's flag overrides any enable value in the JSON.
        redDotData.setEnabled(generalSetter.isEnable());
        return redDotData;
    }

    public static boolean isValid(RedDotData redDotData) {
        // Only an interval of exactly -1 is rejected; other values, including other negatives,
        // pass.
        return redDotData != null
                && !TextUtils.isEmpty(redDotData.getTargetStarter())
                && redDotData.getInterval() != -1;
    }

    public static void persist(RedDotData redDotData) {
        Dao<RedDotData, String> redDotDataDao;
        try {
            redDotDataDao = Application.getInstance().getPersistencyManager().getDao(RedDotData.class);
            if (!redDotData.isEnabled()) { // remove data if false
                // Deletes by the target starter id; count is 1 when a row existed.
                int count = redDotDataDao.delete(redDotData); // count of removed entities
                Logger.d(TAG, "Red dot +" + redDotData.getTargetStarter() + " was deleted = " + (count == 1));
                return;
            }
            RedDotData existing = redDotDataDao.queryForId(redDotData.getTargetStarter());
            if (existing != null) {
                // A matching interval skips the write so the stored show time is kept; a changed
                // interval replaces the whole row, show time included, with this object's values.
                if (existing.getInterval() != redDotData.getInterval()) {
                    redDotDataDao.createOrUpdate(redDotData);
                } else {
                    Logger.d(TAG, "Red dot with such interval = " + redDotData.getInterval() + " - already exists.");
                }
            } else {
                redDotDataDao.createOrUpdate(redDotData);
            }
        } catch (SQLException e) {
            Logger.e(TAG, "persist", e);
        }
    }

    public void calculateShowTime() {
        Logger.d(TAG, "Calculating red dot show time");
        // Negative intervals leave the show time unchanged.
        if (getInterval() >= 0) {
            long timeSeed = System.currentTimeMillis();
            Random random = new Random(timeSeed);
            int countOfDeviations = 2;
            // For interval 100: deviation = 40, countOfDeviations = 80, mins = 80 + nextInt(40),
            // so 80 to 119, roughly 0.8 to 1.2 times the interval. Intervals 0 to 2 give deviation
            // 0, so nextInt(1) keeps mins at 0 and the dot is due now.
            int deviation = (int) ((float) getInterval() * 0.4); // 40% of the interval
            countOfDeviations *= deviation;
            int mins = countOfDeviations + random.nextInt(deviation == 0 ? 1 : deviation);
            int millis = 60 * 1000;
            setShowTime(System.currentTimeMillis() + ((long) mins * millis));
        }
    }

    public String getTargetStarter() {
        return mTargetStarter;
    }

    public void setTargetStarter(String targetStarter) {
        this.mTargetStarter = targetStarter;
    }

    public long getInterval() {
        return mInterval;
    }

    public void setInterval(long interval) {
        this.mInterval = interval;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean enable) {
        this.mIsEnabled = enable;
    }

    public long getShowTime() {
        return mShowTime;
    }

    public void setShowTime(long showTime) {
        this.mShowTime = showTime;
    }
}

/*
 * Describes where and how a starter is shown, parsed from a GeneralSetter's JSON and stored in an
 * ORMLite table with position and view type saved as enum names. fromSetter parses, copies the
 * setter's enable flag and builds the composite id. isValid screens the result before persist,
 * which deletes the row by id when disabled and creates or updates it otherwise. Because the id
 * combines starter and view type, each starter has at most one row per view type.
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
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.sql.SQLException;

public class StarterUIConfiguration implements KeepClass {

    private static final String DATA_TYPE = "STARTER_UI";
    private static final String TAG = com.evririo.start.server.recommender.model.StarterUIConfiguration.class.getSimpleName();

    public static final String COLUMN_TARGET_STARTER = "target_starter";
    public static final String COLUMN_POSITION = "position";
    public static final String COLUMN_VIEW_TYPE = "view_type";
    public static final String COLUMN_ID = "id";

    @SerializedName(value = "targetStarter")
    @DatabaseField(columnName = COLUMN_TARGET_STARTER)
    private String mTargetStarter;

    @SerializedName(value = "position")
    @DatabaseField(columnName = COLUMN_POSITION, dataType = DataType.ENUM_STRING)
    private Position mPosition;

    @SerializedName(value = "viewType")
    @DatabaseField(columnName = COLUMN_VIEW_TYPE, dataType = DataType.ENUM_STRING)
    private ViewType mViewType;

    @SerializedName(value = "enable")
    @DatabaseField(persisted = false)
    private boolean mIsEnabled;

    /**
     * Primary key set by generateId from target starter and view type; a later configuration with
     * the same pair overwrites the stored position.
     */
    @DatabaseField(columnName = COLUMN_ID, id = true)
    private String mId;

    public static boolean isUIConfiguration(@NonNull GeneralSetter data) {
        return DATA_TYPE.equals(data.getDataType());
    }

    /**
     * Requires all three fields that describe placement; the id itself is not checked.
     */
    public static boolean isValid(StarterUIConfiguration starterUI) {
        return starterUI != null &&
                !TextUtils.isEmpty(starterUI.getTargetStarter()) &&
                starterUI.getPosition() != null &&
                starterUI.getViewType() != null;
    }

    public static StarterUIConfiguration fromSetter(@NonNull GeneralSetter generalSetter, Gson gson) {
        StarterUIConfiguration starterUIConfiguration = gson.fromJson(generalSetter.getData(), StarterUIConfiguration.class);
        // The setter's enable flag overrides any enable value in the JSON.
        starterUIConfiguration.setEnabled(generalSetter.isEnable());
        // generateId reads the view type's name(), so it is only called when the view type is
        // non-null; isValid rejects the rest.
        if (starterUIConfiguration.getViewType() != null) {
            starterUIConfiguration.generateId();
        }
        return starterUIConfiguration;
    }

    public static void persist(StarterUIConfiguration starterUIConfiguration) {
        Dao<StarterUIConfiguration, String> starterUIConfigurationsDao;
        try {
            starterUIConfigurationsDao = Application.getInstance().getPersistencyManager().getDao(StarterUIConfiguration.class);
            if (!starterUIConfiguration.isEnabled()) { // remove data if false
                // The delete matches on mId, so generateId must have run for the row to be found.
                starterUIConfigurationsDao.delete(starterUIConfiguration);
                return;
            }
            // Inserts a new id or replaces the row with this id.
            starterUIConfigurationsDao.createOrUpdate(starterUIConfiguration);
        } catch (SQLException e) {
            Logger.e(TAG, "persist", e);
        }
    }

    /**
     * For target starter abc the id is abc_ followed by the view type's constant name; a null
     * target starter becomes the text null.
     */
    public void generateId() {
        // string id is <starter name>_<view type>
        setId(getTargetStarter() + "_" + getViewType().name());
    }

    @Override
    public String toString() {
        // mId is left out of the printout.
        return "UIConfiguration{" +
                "mTargetStarter='" + mTargetStarter + '\'' +
                ", mPosition=" + mPosition +
                ", mViewType=" + mViewType +
                ", mIsEnabled=" + mIsEnabled +
                '}';
    }

    public String getTargetStarter() {
        return mTargetStarter;
    }

    public void setTargetStarter(String targetStarter) {
        this.mTargetStarter = targetStarter;
    }

    public Position getPosition() {
        return mPosition;
    }

    public void setPosition(Position position) {
        this.mPosition = position;
    }

    public ViewType getViewType() {
        return mViewType;
    }

    public void setViewType(ViewType viewType) {
        this.mViewType = viewType;
    }

    public boolean isEnabled() {
        return mIsEnabled;
    }

    public void setEnabled(boolean enable) {
        this.mIsEnabled = enable;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }
}

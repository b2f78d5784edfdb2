/*
 * Stores interstitial settings in a standalone SQLite table, one row per trigger, and reads them
 * back as InterstitialData objects. onCreate builds the current schema and onUpgrade adds columns
 * step by step from older versions. The only caller shown is the migration in
 * OrmLiteInterstitialStore, which copies every row with loadAll, deletes each copied trigger, and
 * then deletes the whole database file.
 */
package com.evririo.lockscreen.plugins.interstitials;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.CursorUtils;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.start.server.recommender.model.InterstitialData;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper database class for interstitials.
 *
 * @deprecated in favour of entities DB
 */
@Deprecated
final class InterstitialsDatabaseHelper extends SQLiteOpenHelper implements InterstitialStore {
    private static final String TAG = InterstitialsDatabaseHelper.class.getSimpleName();

    private static final String DB_NAME = "interstitials.db";
    /**
     * Version 3 corresponds to the schema in onCreate, with both enablePreloading and noDelay
     * columns.
     */
    private static final int DB_VERSION = 3;

    private static final String INTERSTITIALS_TABLE_NAME = "interstitials";

    private static final String TRIGGER_ID_COLUMN = "triggerId";
    private static final String TARGET_STARTER_ID_COLUMN = "pluginId";
    private static final String EVENT_COLUMN = "pluginEvent";
    private static final String UNIT_ID_COLUMN = "unitId";
    private static final String SETTER_NAME_COLUMN = "setterName";
    private static final String ENABLE_PRELOADING_COLUMN = "enablePreloading";
    private static final String NO_DELAY_COLUMN = "noDelay";

    /**
     * Projection for loadAll; the columns are read back by name with getColumnIndexOrThrow, not by
     * position.
     */
    private static final String[] columnNames = new String[] {TRIGGER_ID_COLUMN,
            TARGET_STARTER_ID_COLUMN,
            EVENT_COLUMN, UNIT_ID_COLUMN,
            SETTER_NAME_COLUMN, ENABLE_PRELOADING_COLUMN,
            NO_DELAY_COLUMN};

    public InterstitialsDatabaseHelper(Context context) {
        // The application context is used so the helper does not hold on to a shorter-lived
        // context such as an activity.
        super(context.getApplicationContext(), DB_NAME, CursorUtils.getCursorFactory(), DB_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // triggerId is the primary key, so a trigger has at most one row and save replaces it.
        final String sql = "CREATE TABLE IF NOT EXISTS " + INTERSTITIALS_TABLE_NAME + " ("
                + TRIGGER_ID_COLUMN + " TEXT PRIMARY KEY,"
                + TARGET_STARTER_ID_COLUMN + " TEXT,"
                + EVENT_COLUMN + " TEXT,"
                + UNIT_ID_COLUMN + " TEXT,"
                + SETTER_NAME_COLUMN + " TEXT,"
                + ENABLE_PRELOADING_COLUMN + " INTEGER,"
                + NO_DELAY_COLUMN + " INTEGER"
                + ")";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        Logger.d(TAG, "onUpgrade() - oldVersion = " + oldVersion + " newVersion = " + newVersion);

        // each step falls through to the next one until newVersion is reached
        switch (oldVersion) {
            // Worked path for 1 to 3: add enablePreloading, fall into case 2, add noDelay, then
            // the default branch sees newVersion 3 and does nothing.
            case 1:
                if (newVersion == 1) {
                    return;
                }
                db.execSQL("ALTER TABLE " + INTERSTITIALS_TABLE_NAME + " ADD COLUMN " + ENABLE_PRELOADING_COLUMN +
                                " INTEGER DEFAULT 0");
            // From version 2 only noDelay is missing; the early returns stop the chain when the
            // target version has been reached.
            case 2:
                if (newVersion == 2) {
                    return;
                }
                db.execSQL("ALTER TABLE " + INTERSTITIALS_TABLE_NAME + " ADD COLUMN " + NO_DELAY_COLUMN +
                                " INTEGER DEFAULT 0");
            default:
                // Any version other than 3 reaching this point, including an unknown old version,
                // loses all rows because the table is dropped and rebuilt.
                if (newVersion != 3) {
                    Logger.d(TAG, "onUpgrade() - Default case.");
                    db.execSQL("DROP TABLE " + INTERSTITIALS_TABLE_NAME);
                    onCreate(db);
                }
        }
    }

    @Override
    public void save(@NonNull final InterstitialData data) {
        // The assertion is given a constant false condition, flagging every call of this method
        // with the message "should not be used".
        Assert.assertTrue("should not be used", false);

        final String trigger = data.getTrigger();
        final String starterId = data.getTargetStarter();
        final String event = data.getEvent();
        final String unitId = data.getUnitId();
        final String setterName = data.getSetterName();
        final boolean enablePreloading = data.isEnablePreloading();
        final boolean noDelay = data.isNoDelay();

        final SQLiteDatabase db = getWritableDatabase();
        final ContentValues contentValues = new ContentValues();
        contentValues.put(TRIGGER_ID_COLUMN, trigger);
        contentValues.put(TARGET_STARTER_ID_COLUMN, starterId);
        contentValues.put(EVENT_COLUMN, event);
        contentValues.put(UNIT_ID_COLUMN, unitId);
        contentValues.put(SETTER_NAME_COLUMN, setterName);
        // Booleans are stored as 1 or 0 because the columns are INTEGER.
        contentValues.put(ENABLE_PRELOADING_COLUMN, enablePreloading ? 1 : 0);
        contentValues.put(NO_DELAY_COLUMN, noDelay ? 1 : 0);
        // CONFLICT_REPLACE turns the insert into an upsert on the triggerId key.
        db.insertWithOnConflict(INTERSTITIALS_TABLE_NAME, null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void delete(final String trigger) {
        // The number of deleted rows is 0 when no row has this trigger, and at most 1 because of
        // the primary key.
        final int rowNum = getWritableDatabase().delete(
                INTERSTITIALS_TABLE_NAME,
                TRIGGER_ID_COLUMN + "=?", new String[] {trigger});

        Logger.d(TAG, "delete: " + rowNum);
    }

    @Override
    public List<InterstitialData> loadAll() {
        final List<InterstitialData> list = new ArrayList<>();
        final SQLiteDatabase database = getReadableDatabase();

        Cursor cursor = null;
        try {
            // The cursor comes from CursorUtils and is closed in the finally block even if a
            // column lookup throws; an empty table yields an empty list.
            cursor = CursorUtils.wrapCursor(database.query(INTERSTITIALS_TABLE_NAME, columnNames,
                    null, null, null, null, null));

            while (cursor.moveToNext()) {
                final InterstitialData data = new InterstitialData();
                data.setTargetStarter(cursor.getString(cursor.getColumnIndexOrThrow(TARGET_STARTER_ID_COLUMN)));
                data.setEvent(cursor.getString(cursor.getColumnIndexOrThrow(EVENT_COLUMN)));
                data.setUnitId(cursor.getString(cursor.getColumnIndexOrThrow(UNIT_ID_COLUMN)));
                data.setSetterName(cursor.getString(cursor.getColumnIndexOrThrow(SETTER_NAME_COLUMN)));
                // Only the exact value 1 reads as true; 0, the upgrade default, reads as false.
                data.setEnablePreloading(cursor.getInt(cursor.getColumnIndexOrThrow(ENABLE_PRELOADING_COLUMN)) == 1);
                data.setNoDelay(cursor.getInt(cursor.getColumnIndexOrThrow(NO_DELAY_COLUMN)) == 1);
                // The trigger is rebuilt from target starter and event through buildTriggerKey
                // rather than taken from the triggerId column, which must happen after both
                // setters above.
                data.setTrigger(InterstitialsManager.buildTriggerKey(data.getTargetStarter(), data.getEvent()));
                data.normalizeProvider();

                list.add(data);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }
}

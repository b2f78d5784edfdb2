/*
 * Persists notification definitions in one SQLite table keyed by name, and reads back those that
 * are enabled and not yet expired. saveNotification upserts the configuration columns but never
 * writes created, timestamp, counter or impressions. updateCounters writes only those three
 * counters and can call notifyChanged. getEnabledNotifications rebuilds NotificationDAO objects
 * and deletes any row that fails to parse or verify, so a read can also write. Duration and
 * created are stored in seconds and converted to milliseconds on the DAO. One shared instance owns
 * the database helper, whose onUpgrade migrates older schema versions step by step.
 */
package com.evririo.lockscreen.notifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.customization.handling.VerificationException;
import com.evririo.lockscreen.dataaccess.TrafficCounter;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.ui.OverlayImage;
import com.evririo.lockscreen.utils.CursorUtils;
import com.evririo.lockscreen.utils.DataSetObserverList;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class NotificationStore extends DataSetObserverList {
    private static final String TAG = NotificationStore.class.getSimpleName();
    private static NotificationStore instance;
    /**
     * Projection for getEnabledNotifications. Columns are looked up by name with getColumnIndex,
     * so their order here does not matter.
     */
    private static final String[] columnNames = new String[] {
            "name",
            "noticesPerDay",
            "trigger",
            "startTime",
            "endTime",
            "minInterval",
            "recurrentDays",
            "duration",
            "source",
            "sourceParam",
            "validityTime",
            "template",
            "targetStarter",
            "defaultPosition",
            "created",
            "timestamp",
            "counter",
            "enabled",
            "checkRoaming",
            "weight",
            "validityCounter",
            "impressions",
            "fallbackTemplate",
            "fallbackPosition",
            "cachingEnable",
            "useExternalBrowser",
            "openStarterOnClose" };

    protected StoreDatabaseHelper dbHelper;

    protected NotificationStore(Context context) {
        dbHelper = new StoreDatabaseHelper(context);
    }

    /**
     * The context of the first caller builds the helper, and later contexts are ignored. The
     * helper keeps only the application context.
     */
    public static synchronized NotificationStore getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationStore(context);
        }
        return instance;
    }

    @NonNull
    public TrafficCounter saveNotification(@NonNull NotificationDAO dao, @Nullable TrafficCounter trafficCounter) {
        // A null counter is replaced, so callers can chain several saves through the returned
        // counter or start fresh.
        if (trafficCounter == null) {
            trafficCounter = new TrafficCounter();
        }
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final ContentValues values = new ContentValues();
            values.put("name", dao.name);
            values.put("noticesPerDay", dao.noticesPerDay);
            values.put("trigger", dao.trigger.name());
            values.put("startTime", dao.timeFrom);
            values.put("endTime", dao.timeTo);
            values.put("minInterval", dao.minInterval);

            List<Integer> days = new ArrayList<>();
            if (dao.recurrentDays != null) {
                for (int day : dao.recurrentDays) {
                    days.add(day);
                }
            }
            // Example: recurrentDays {1,3,5} is stored as "1,3,5". A null or empty array is stored
            // as "", which the read path treats as absent and leaves the DAO's days unset.
            values.put("recurrentDays", TextUtils.join(",", days.toArray()));
            // Stored in seconds, the unit of the created column that the expiry queries compare it with.
            values.put("duration", dao.duration / 1000);
            values.put("source", dao.source.name());
            values.put("sourceParam", dao.sourceParam);
            values.put("validityTime", dao.validityTime);
            values.put("template", dao.template.name());
            values.put("targetStarter", dao.targetStarter);
            values.put("defaultPosition", dao.defaultPosition.getValue());
            values.put("enabled", dao.enable ? 1 : 0);
            values.put("checkRoaming", dao.checkRoaming ? 1 : 0);
            values.put("weight", dao.weight);
            values.put("validityCounter", dao.validityCounter);
            // Null fallbacks are left out of the values. An update then keeps the previous column
            // value, and an insert leaves it NULL, which reads back as null.
            if (dao.fallbackTemplate != null) {
                values.put("fallbackTemplate", dao.fallbackTemplate.name());
            }
            if (dao.fallbackPosition != null) {
                values.put("fallbackPosition", dao.fallbackPosition.getValue());
            }
            values.put("cachingEnable", dao.cachingEnable ? 1 : 0);
            values.put("useExternalBrowser", dao.useExternalBrowser ? 1 : 0);
            values.put("openStarterOnClose", dao.openStarterOnClose ? 1 : 0);

            // Tries an update by name first and inserts only when no row matched. Because created
            // is never written here, an update keeps the original creation time and the expiry
            // window does not restart.
            int updatedRows = db.updateWithOnConflict("notifications", values, "name=?",
                    new String[]{dao.name}, SQLiteDatabase.CONFLICT_ABORT);
            if (updatedRows <= 0) {
                long id = db.insertWithOnConflict("notifications", null, values, SQLiteDatabase.CONFLICT_ABORT);
                // A failed insert is only logged. updatedRows stays 0, so the counter below gains
                // nothing.
                if (id <= 0) {
                    Logger.w(getClass().getSimpleName(), "Error inserting row " + dao.name);
                } else {
                    updatedRows = 1;
                }
            }
            // The written row is counted in the first argument for an enabled notification and in
            // the second for a disabled one.
            if (dao.enable) {
                trafficCounter.add(updatedRows, 0);
            } else {
                trafficCounter.add(0, updatedRows);
            }
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // Ignored
        } finally {
            db.endTransaction();
        }
        return trafficCounter;
    }

    /**
     * Writes only timestamp, counter and impressions for each DAO in one transaction, clears each
     * DAO's isChanged flag, and returns whether the transaction committed.
     */
    public boolean updateCounters(List<NotificationDAO> daos, boolean notify) {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        boolean success = false;
        final List<NotificationDAO> cleared = new ArrayList<>();
        try {
            for (NotificationDAO dao : daos) {
                // Holds each DAO's lock while reading its counters and clearing the flag, so the
                // values written and the flag change stay consistent with other code that locks
                // the same DAO.
                synchronized (dao) {
                    final ContentValues values = new ContentValues(9);
                    values.put("timestamp", dao.timestamp);
                    values.put("counter", dao.counter);
                    values.put("impressions", dao.impressions);
                    int changedRows = db.updateWithOnConflict("notifications", values, "name=?",
                            new String[]{dao.name}, SQLiteDatabase.CONFLICT_ABORT);
                    // Only a negative count is logged. A name with no row updates 0 rows and is
                    // still cleared as saved.
                    if (changedRows < 0) {
                        Logger.w(NotificationStore.class.getSimpleName(), "Error updating row " + dao.name);
                    }
                    dao.isChanged = false;
                    cleared.add(dao);
                }
            }
            db.setTransactionSuccessful();
            success = true;
        } catch (SQLiteException e) {
            // Ignore
        } finally {
            db.endTransaction();
            // The writes were rolled back, so the daos still hold unsaved changes.
            if (!success) {
                for (NotificationDAO dao : cleared) {
                    synchronized (dao) {
                        dao.isChanged = true;
                    }
                }
            }
        }
        // Observers are told only about committed writes, and only when the caller asks.
        if (success && notify) {
            notifyChanged();
        }
        return success;
    }

    @NonNull
    public List<NotificationDAO> getEnabledNotifications() {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<NotificationDAO> daos = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Keeps rows whose creation time in seconds is within duration seconds of now.
            // Example: created 1000 with duration 3600 is returned until the clock passes 4600.
            String selection = "(enabled=1) AND (created>((strftime('%s','now'))-duration))";
            cursor = db.query("notifications", columnNames, selection, null, null, null, "name ASC");
            cursor = CursorUtils.wrap(cursor);
            daos = new ArrayList<>();
            while (cursor.moveToNext()) {
                final String name = cursor.getString(cursor.getColumnIndex("name"));
                try {
                    final NotificationDAO dao = new NotificationDAO();
                    dao.name = name;
                    dao.noticesPerDay = cursor.getInt(cursor.getColumnIndex("noticesPerDay"));
                    dao.trigger = NotificationDAO.Trigger.valueOf(
                            cursor.getString(cursor.getColumnIndex("trigger")));
                    dao.timeFrom = cursor.getLong(cursor.getColumnIndex("startTime"));
                    dao.timeTo = cursor.getLong(cursor.getColumnIndex("endTime"));
                    dao.minInterval = cursor.getLong(cursor.getColumnIndex("minInterval"));
                    String rDays = cursor.getString(cursor.getColumnIndex("recurrentDays"));
                    if (!TextUtils.isEmpty(rDays)) {
                        String[] days = TextUtils.split(rDays, ",");
                        int[] recurrentDays = new int[days.length];
                        for (int i = 0; i < days.length; i++) {
                            recurrentDays[i] = Integer.parseInt(days[i]);
                        }
                        dao.recurrentDays = recurrentDays;
                    }
                    // Converts the stored seconds back to milliseconds, the inverse of the
                    // division in saveNotification.
                    dao.duration= cursor.getLong(cursor.getColumnIndex("duration")) * 1000;
                    dao.source = NotificationDAO.Source.valueOf(
                            cursor.getString(cursor.getColumnIndex("source")));
                    dao.sourceParam = cursor.getString(cursor.getColumnIndex("sourceParam"));
                    dao.validityTime = cursor.getLong(cursor.getColumnIndex("validityTime"));
                    dao.template = TemplateBuilder.Template.valueOf(
                            cursor.getString(cursor.getColumnIndex("template")));
                    dao.targetStarter = cursor.getString(cursor.getColumnIndex("targetStarter"));
                    dao.defaultPosition = OverlayImage.ImagePosition.getImagePosition(
                            cursor.getString(cursor.getColumnIndex("defaultPosition")));
                    final String fallback = cursor.getString(cursor.getColumnIndex("fallbackTemplate"));
                    dao.fallbackTemplate = fallback == null ? null : TemplateBuilder.Template.valueOf(fallback);
                    final String position = cursor.getString(cursor.getColumnIndex("fallbackPosition"));
                    dao.fallbackPosition = position == null ? null : OverlayImage.ImagePosition.getImagePosition(position);
                    dao.cachingEnable = cursor.getInt(cursor.getColumnIndex("cachingEnable")) != 0;
                    dao.useExternalBrowser = cursor.getInt(cursor.getColumnIndex("useExternalBrowser")) != 0;
                    dao.openStarterOnClose = cursor.getInt(cursor.getColumnIndex("openStarterOnClose")) != 0;
                    // created is kept in epoch seconds by its column default, so it is scaled to
                    // milliseconds here.
                    dao.created = cursor.getLong(cursor.getColumnIndex("created")) * 1000;
                    dao.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                    dao.counter = cursor.getInt(cursor.getColumnIndex("counter"));
                    dao.checkRoaming = cursor.getInt(cursor.getColumnIndex("checkRoaming")) == 1;
                    dao.weight = cursor.getInt(cursor.getColumnIndex("weight"));
                    dao.validityCounter = cursor.getInt(cursor.getColumnIndex("validityCounter"));
                    dao.impressions = cursor.getInt(cursor.getColumnIndex("impressions"));
                    dao.verifyNotification();
                    daos.add(dao);
                } catch (VerificationException | IllegalArgumentException e) {
                    final SQLiteDatabase database = dbHelper.getWritableDatabase();
                    final int result = database.delete("notifications", "name=?", new String[]{name});
                    Logger.w(TAG, "getEnabledNotification - invalid notification, removing. result="+ result, e);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return daos;
    }

    public int deleteObsoleteNotifications() {
        final SQLiteDatabase database = dbHelper.getWritableDatabase();
        // Removes notifications whose duration ended more than a week ago
        final String whereClause = "created<(strftime('%s','now')-duration-?)";
        // One week is 604800 seconds, bound as the parameter in the where clause.
        final long weekInSeconds = 60 * 60 * 24 * 7;
        String [] whereArgs = new String[] {
                Long.toString(weekInSeconds) };
        // Example: a row created at T with a duration of 86400 is deleted once now exceeds T +
        // 86400 + 604800.
        final int result = database.delete("notifications", whereClause, whereArgs);
        Logger.d(TAG, "deleteObsoleteNotifications: result= " + result);
        return result;
    }

    /**
     * Runs the full query, so counting can also delete invalid rows as a side effect.
     */
    public int getEnabledCount() {
        return getEnabledNotifications().size();
    }

    /**
     * Owns the database file and its schema. The current version is 8.
     */
    protected static class StoreDatabaseHelper extends SQLiteOpenHelper {
        private static final String TAG = StoreDatabaseHelper.class.getSimpleName();

        public StoreDatabaseHelper(Context context) {
            this(context, "notifications.db", 8);
        }

        /**
         * Lets a caller choose the file name and version. The row cursors come from the factory in
         * CursorUtils.
         */
        StoreDatabaseHelper(Context context, String name, int dbVersion) {
            super(context.getApplicationContext(), name, CursorUtils.getCursorFactory(), dbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d(TAG, "onCreate() called with: db = [" + db + "]");
            final String createQuery = "CREATE TABLE IF NOT EXISTS notifications (" +
                    "name TEXT PRIMARY KEY," +
                    "noticesPerDay INTEGER," +
                    "trigger TEXT," +
                    "startTime INTEGER," +
                    "endTime INTEGER," +
                    "minInterval INTEGER," +
                    "recurrentDays TEXT," +
                    "duration INTEGER," +
                    "source TEXT," +
                    "sourceParam TEXT," +
                    "validityTime INTEGER," +
                    "template TEXT," +
                    "targetStarter TEXT," +
                    "defaultPosition TEXT," +
                    "created INTEGER DEFAULT (strftime('%s','now'))," +
                    "timestamp INTEGER DEFAULT 0," +
                    "counter INTEGER," +
                    "enabled INTEGER DEFAULT 1," +
                    "checkRoaming INTEGER DEFAULT 0," +
                    "weight INTEGER DEFAULT 1," +
                    "validityCounter INTEGER DEFAULT 0," +
                    "impressions INTEGER DEFAULT 0," +
                    "fallbackTemplate TEXT," +
                    "fallbackPosition TEXT," +
                    "cachingEnable INTEGER DEFAULT 0," +
                    "useExternalBrowser INTEGER DEFAULT 0," +
                    "openStarterOnClose INTEGER DEFAULT 0)";
            db.execSQL(createQuery);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Logger.d(TAG, "onUpgrade() - oldVersion = " + oldVersion + " newVersion = "+ newVersion);
            switch (oldVersion){
                case 1:
                    if (newVersion == 1) {
                        return;
                    }
                    Logger.d(TAG, "onUpgrade() - case 1");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN checkRoaming INTEGER DEFAULT 0");
                case 2:
                    if (newVersion == 2) {
                        return;
                    }
                    Logger.d(TAG, "onUpgrade() - case 2");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN weight INTEGER DEFAULT 1");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN validityCounter INTEGER DEFAULT 0");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN impressions INTEGER DEFAULT 0");
                case 3:
                    if (newVersion == 3) {
                        return;
                    }
                    Logger.d(TAG, "onUpgrade() - case 3");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN fallbackTemplate TEXT");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN fallbackPosition TEXT");
                case 4:
                    if (newVersion == 4) {
                        return;
                    }
                    Logger.d(TAG, "onUpgrade() - case 4");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN cachingEnable INTEGER DEFAULT 0");
                case 5:
                    if (newVersion == 5) {
                        return;
                    }
                    Logger.d(TAG, "onUpgrade() - case 5");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN useExternalBrowser INTEGER DEFAULT 0");
                case 6:
                    if (newVersion == 6) {
                        return;
                    }
                    Logger.d(TAG, "onUpgrade() - case 6");
                    db.execSQL("DELETE FROM notifications WHERE source = 'Zen'");
                case 7:
                    if (newVersion == 7) {
                        return;
                    }
                    Logger.d(TAG, "onUpgrade() - case 7");
                    db.execSQL("ALTER TABLE notifications ADD COLUMN openStarterOnClose INTEGER DEFAULT 0");
                default:
                    break;
            }
            // Any target other than 8 that gets past the switch drops the table and recreates it
            // from onCreate, which loses all rows.
            if (newVersion != 8) {
                Logger.d(TAG, "onUpgrade() - Default case.");
                db.execSQL("DROP TABLE notifications");
                onCreate(db);
            }
        }
    }
}

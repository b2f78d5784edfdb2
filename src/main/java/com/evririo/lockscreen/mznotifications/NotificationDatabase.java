/*
 * Persists MagazineNotification objects in one SQLite table through a process-wide singleton, and
 * notifies registered observers when a write changes data. saveNotifications upserts whole
 * notifications, updateNotificationStats writes only the display counters, loadNotifications
 * returns enabled rows whose lifetime has not passed, and deleteExpiredNotifications removes rows
 * a week after that lifetime ends. Day lists and extras maps are flattened into comma-separated
 * text on save and parsed back on load. Reads in loadNotifications go by column position, so they
 * must stay in step with DatabaseHelper.COLUMNS.
 */
package com.evririo.lockscreen.mznotifications;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evririo.lockscreen.mznotifications.source.NotificationSource;
import com.evririo.lockscreen.mznotifications.utils.DataSetObservable;
import com.evririo.lockscreen.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link NotificationDatabase} saves/loads {@link MagazineNotification} objects to DB.
 */
public final class NotificationDatabase extends DataSetObservable {
    private static NotificationDatabase sInstance;

    private DatabaseHelper dbHelper;
    private Context mContext;

    /**
     * Creates the instance on the first call and keeps that first context; contexts passed on
     * later calls are ignored.
     */
    public static synchronized NotificationDatabase getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new NotificationDatabase(context);
        }

        return sInstance;
    }

    private NotificationDatabase(Context context) {
        mContext = context;
        dbHelper = new DatabaseHelper(context);
    }

    /**
     * Save a given list of notifications into database.
     * If any notification already exists in the database - it will be updated.
     *
     * @param notifications list to save in database
     * @return {@code false} if any notification could not be inserted or updated
     */
    public boolean saveNotifications(List<MagazineNotification> notifications) {
        // Starts true and is ANDed with each row's outcome, so one row that neither updates nor
        // inserts makes the call return false even though the other rows are still committed.
        boolean dbSuccess = true;

        SQLiteDatabase database = dbHelper.getWritableDatabase();
        // All rows share one transaction: an exception skips setTransactionSuccessful, so
        // endTransaction rolls back every row written in this call.
        database.beginTransaction();
        try {
            for (MagazineNotification notification : notifications) {
                // If notification already exists, update it instead (overwrite)
                ContentValues values = new ContentValues();
                // The values omit created and the display-stat columns, so an insert takes their
                // table defaults and an update keeps their stored values.
                values.put(DatabaseHelper.COLUMN_ID, notification.mId);
                values.put(DatabaseHelper.COLUMN_TRIGGER, notification.trigger.name());
                values.put(DatabaseHelper.COLUMN_START_TIME, notification.startTime);
                values.put(DatabaseHelper.COLUMN_END_TIME, notification.endTime);
                // No recurrent days (null) means every day and is stored like an empty array.
                int[] recurrentDays = notification.recurrentDays != null ? notification.recurrentDays : new int[0];
                Integer[] days = new Integer[recurrentDays.length];
                for (int i = 0; i < recurrentDays.length; i++) {
                    days[i] = recurrentDays[i];
                }
                // Example: recurrentDays {1, 3, 5} is stored as "1,3,5"; an empty array joins to
                // an empty string, which loadNotifications skips when parsing.
                values.put(DatabaseHelper.COLUMN_RECURRENT_DAYS, TextUtils.join(",", days));
                values.put(DatabaseHelper.COLUMN_DURATION, notification.mDuration);
                values.put(DatabaseHelper.COLUMN_SOURCE, notification.mSourceType.name());
                // A null extras map makes mapToString throw, and the generic catch turns that into
                // a failed, rolled-back save.
                values.put(DatabaseHelper.COLUMN_URI, mapToString(notification.extras));
                values.put(DatabaseHelper.COLUMN_VALIDITY_TIME, notification.mValidityTime);
                values.put(DatabaseHelper.COLUMN_TEMPLATE, notification.mTemplate.name());
                values.put(DatabaseHelper.COLUMN_SNOOZE_TIME, notification.mSnoozeTime);
                values.put(DatabaseHelper.COLUMN_ENABLED, notification.mEnabled);
                values.put(DatabaseHelper.COLUMN_SETTER, notification.mSetterName);
                // Update by id first; CONFLICT_ABORT makes a constraint violation throw rather
                // than be skipped. Zero updated rows means the id is new, so an insert follows.
                long saved = database.updateWithOnConflict(DatabaseHelper.TABLE_NOTIFICATIONS,
                        values,
                        DatabaseHelper.COLUMN_ID + "=?",
                        new String[] {notification.mId},
                        SQLiteDatabase.CONFLICT_ABORT);
                if (saved <= 0) {
                    saved = database.insertWithOnConflict(
                            DatabaseHelper.TABLE_NOTIFICATIONS, null, values, SQLiteDatabase.CONFLICT_ABORT);
                }
                dbSuccess &= saved > 0;
            }

            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            dbSuccess = false;
            Logger.e("MzSdk:NotificationDB", "Failed to save notification: ", e);
        } catch (Exception e) {
            dbSuccess = false;
            Logger.e("MzSdk:NotificationDB", "Failed to save notification: ", e);
        } finally {
            database.endTransaction();
        }

        // Observers are notified only when every row succeeded; a partial failure still commits
        // the good rows but sends no change notice.
        if (dbSuccess) {
            notifyChanged();
        }

        return dbSuccess;
    }

    /**
     * Saves notification display metadata into database
     * @param notification to update stats for
     * @return true if notification successfully updated
     */
    public boolean updateNotificationStats(MagazineNotification.NotificationState notification) {
        // Only updates an existing row and never inserts. Returns false when no row has this id or
        // the update throws, and observers are not notified of stat changes.
        int updated = 0;
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.beginTransaction();
        try {
            ContentValues values = new ContentValues(3);
            // The dismissal time goes into the timestamp_requested column, which loadNotifications
            // reads back into lastDismissTime.
            values.put(DatabaseHelper.COLUMN_TIMESTAMP_REQUESTED, notification.dismissedTime);
            values.put(DatabaseHelper.COLUMN_TIMESTAMP_SHOWN, notification.shownTime);
            values.put(DatabaseHelper.COLUMN_COUNTER, notification.shownCount);

            updated = database.updateWithOnConflict(DatabaseHelper.TABLE_NOTIFICATIONS,
                    values,
                    DatabaseHelper.COLUMN_ID + "=?",
                    new String[] {notification.mId},
                    SQLiteDatabase.CONFLICT_ABORT);
            database.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.e("MzSdk:NotificationDB", "Failed to update notice metadata", e);
        } finally {
            database.endTransaction();
        }

        return updated > 0;
    }

    /**
     * Load all {@link MagazineNotification}s from database
     *
     * @return list of all notifications in database
     */
    public synchronized List<MagazineNotification> loadNotifications() {
        SQLiteDatabase database = dbHelper.getReadableDatabase();
        List<MagazineNotification> notices = new ArrayList<>();

        Cursor cursor = null;
        try {
            // Get unexpired notifications
            String nowAndExpire = "((strftime('%s','now'))*1000-" + DatabaseHelper.COLUMN_DURATION + ")";
            // Keeps rows that are enabled and whose created time plus duration, both in epoch
            // milliseconds, is still in the future. Example: created at 10:00 with duration
            // 3600000 is returned until 11:00. strftime('%s','now') has second resolution, so the
            // cutoff moves in whole seconds.
            String whereClause = "(" + DatabaseHelper.COLUMN_ENABLED + "=1) AND " +
                    "(" + DatabaseHelper.COLUMN_CREATED + ">" + nowAndExpire + ")";
            cursor = database.query(DatabaseHelper.TABLE_NOTIFICATIONS, DatabaseHelper.COLUMNS, whereClause,
                    null, null, null, null);
            if (cursor == null) {
                return notices;
            }

            while (cursor.moveToNext()) {
                MagazineNotification notice = new MagazineNotification();
                // Columns are read by position in DatabaseHelper.COLUMNS order. Adding a column
                // there without adjusting these reads shifts every later field.
                int columnPosition = 0;
                notice.mId = cursor.getString(columnPosition++);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
                // Nothing here catches it, so it leaves this method after the finally block closes
                // the cursor.
                notice.trigger = MagazineNotification.Trigger.valueOf(cursor.getString(columnPosition++));
                notice.startTime = cursor.getLong(columnPosition++);
                notice.endTime = cursor.getLong(columnPosition++);
                String days = cursor.getString(columnPosition++);
                // A null or empty day string leaves recurrentDays as the MagazineNotification
                // constructor set it. Example: "1,3,5" becomes {1, 3, 5}.
                if (!TextUtils.isEmpty(days)) {
                    String[] stringDays = TextUtils.split(days, ",");
                    int[] intDays = new int[stringDays.length];
                    for (int i = 0; i < stringDays.length; ++i) {
                        intDays[i] = Integer.parseInt(stringDays[i]);
                    }

                    notice.recurrentDays = intDays;
                }
                notice.mDuration = cursor.getLong(columnPosition++);
                notice.mSourceType = NotificationSource.SourceType.valueOf(cursor.getString(columnPosition++));
                notice.extras = stringToMap(cursor.getString(columnPosition++));
                notice.mValidityTime = cursor.getLong(columnPosition++);
                notice.mTemplate = NotificationBuilder.Template.valueOf(cursor.getString(columnPosition++));
                notice.mSnoozeTime = cursor.getLong(columnPosition++);
                // The created column supplies loadTime, timestamp_shown supplies lastShownTime,
                // and timestamp_requested supplies lastDismissTime.
                notice.loadTime = cursor.getLong(columnPosition++);
                notice.lastShownTime = cursor.getLong(columnPosition++);
                notice.lastDismissTime = cursor.getLong(columnPosition++);
                notice.shownCount = cursor.getInt(columnPosition++);
                notice.mEnabled = cursor.getInt(columnPosition++) > 0;
                notice.mSetterName = cursor.getString(columnPosition++);
                // The enabled_by_user column, which defaults to 1, is read into scheduled; no
                // method in this class writes it.
                notice.scheduled = cursor.getInt(columnPosition++) > 0;
                Logger.i("MzSdk:NotificationDB", "Select notification, id: " + notice.mId);

                notices.add(notice);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return notices;
    }

    public boolean deleteExpiredNotifications() {
        boolean dbSuccess = false;
        // Holds one week in milliseconds, 7*24*60*60*1000 = 604800000, not the current time.
        long now = 7L * 24 * 60 * 60 * 1000 /* one week */;
        // Matches rows with created < now - duration - one week. The strftime text is passed as an
        // argument, so its %s is not consumed by String.format. Example: a notification with a
        // one-day duration created on day 0 stops loading after day 1 and is deleted after day 8.
        String whereClause = String.format("%s<(%s-%s-%d)",
                DatabaseHelper.COLUMN_CREATED,
                "strftime('%s','now')*1000",
                DatabaseHelper.COLUMN_DURATION,
                now);

        // Runs outside a transaction; observers are notified and true is returned only when at
        // least one row was removed.
        int delete = dbHelper.getWritableDatabase().delete(DatabaseHelper.TABLE_NOTIFICATIONS, whereClause, null);
        if (delete > 0) {
            notifyChanged();
            Logger.i("MzSdk:NotificationDB", "Expired notifications deleted from DB, count: " + delete);
            dbSuccess = true;
        }

        return dbSuccess;
    }

    /**
     * URL-encodes every key and value, so commas and equals signs inside them cannot be mistaken
     * for separators; a null key or value is written as empty. Example: {a="x=1", b=""} gives
     * "a=x%3D1,b=", with entry order following the map's iteration order.
     */
    private String mapToString(Map<String, String> map) {
        final String equal = "=";
        final String separator = ",";
        StringBuilder stringBuilder = new StringBuilder();

        for (String key : map.keySet()) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(separator);
            }
            String value = map.get(key);
            try {
                stringBuilder.append((key != null ? URLEncoder.encode(key, "UTF-8") : ""));
                stringBuilder.append(equal);
                stringBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                Logger.e("MzSdk:NotificationDB", "Notification mapToString failure", e);
            }
        }
        return stringBuilder.toString();
    }

    /**
     * An empty string yields an empty map, and a null input throws. Each pair splits on '=' and a
     * missing value becomes empty: "b=".split("=") is {"b"}, so b maps to "". Because mapToString
     * encodes '=', a stored pair splits into at most two parts.
     */
    private Map<String, String> stringToMap(String input) {
        Map<String, String> map = new HashMap<>();
        String[] nameValuePairs = input.isEmpty() ? new String[0] : input.split(",");
        for (String nameValuePair : nameValuePairs) {
            String[] nameValue = nameValuePair.split("=");
            try {
                map.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(
                        nameValue[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                Logger.e("MzSdk:NotificationDB", "Notification stringToMap failure", e);
            }
        }

        return map;
    }

    /**
     * Owns the schema: the table and column names, the COLUMNS order used by loadNotifications,
     * and version-driven upgrades.
     */
    final static class DatabaseHelper extends SQLiteOpenHelper {

        private static final String TABLE_NOTIFICATIONS = "com_evririo_magazinesdk_notifications";

        // Columns
        private static final String COLUMN_ID               = "notification_id";
        private static final String COLUMN_TRIGGER          = "trigger";
        private static final String COLUMN_START_TIME       = "start_time";
        private static final String COLUMN_END_TIME         = "end_time";
        private static final String COLUMN_RECURRENT_DAYS   = "recurrent_days";
        private static final String COLUMN_DURATION         = "duration";
        private static final String COLUMN_SOURCE           = "source_type";
        private static final String COLUMN_URI              = "source_uri";
        private static final String COLUMN_VALIDITY_TIME    = "validity_time";
        private static final String COLUMN_TEMPLATE         = "template";
        private static final String COLUMN_SNOOZE_TIME      = "snoozeTime";
        private static final String COLUMN_CREATED          = "created";
        private static final String COLUMN_TIMESTAMP_SHOWN  = "timestamp_shown";
        private static final String COLUMN_TIMESTAMP_REQUESTED = "timestamp_requested";
        private static final String COLUMN_COUNTER          = "counter";
        private static final String COLUMN_ENABLED          = "enabled";
        private static final String COLUMN_SETTER           = "setter_name";
        private static final String COLUMN_SCHEDULED        = "enabled_by_user";

        /**
         * This order defines the cursor positions read in loadNotifications.
         */
        private static final String[] COLUMNS = new String[] {
                COLUMN_ID,
                COLUMN_TRIGGER,
                COLUMN_START_TIME,
                COLUMN_END_TIME,
                COLUMN_RECURRENT_DAYS,
                COLUMN_DURATION,
                COLUMN_SOURCE,
                COLUMN_URI,
                COLUMN_VALIDITY_TIME,
                COLUMN_TEMPLATE,
                COLUMN_SNOOZE_TIME,
                COLUMN_CREATED,
                COLUMN_TIMESTAMP_SHOWN,
                COLUMN_TIMESTAMP_REQUESTED,
                COLUMN_COUNTER,
                COLUMN_ENABLED,
                COLUMN_SETTER,
                COLUMN_SCHEDULED
        };

        /**
         * created defaults to epoch milliseconds built from whole seconds at insert time. enabled
         * and enabled_by_user default to 1, while counter has no default.
         */
        private static final String DATABASE_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NOTIFICATIONS + " (" +
                COLUMN_ID + " TEXT PRIMARY KEY," +
                COLUMN_TRIGGER + " TEXT," +
                COLUMN_START_TIME + " INTEGER," +
                COLUMN_END_TIME + " INTEGER," +
                COLUMN_RECURRENT_DAYS + " TEXT," +
                COLUMN_DURATION + " INTEGER," +
                COLUMN_SOURCE + " TEXT," +
                COLUMN_URI + " TEXT," +
                COLUMN_VALIDITY_TIME + " INTEGER," +
                COLUMN_TEMPLATE + " TEXT," +
                COLUMN_SNOOZE_TIME + " INTEGER," +
                COLUMN_CREATED + " INTEGER DEFAULT (strftime('%s','now') * 1000)," +
                COLUMN_TIMESTAMP_SHOWN + " INTEGER DEFAULT 0," +
                COLUMN_TIMESTAMP_REQUESTED + " INTEGER DEFAULT 0," +
                COLUMN_COUNTER + " INTEGER," +
                COLUMN_ENABLED + " INTEGER DEFAULT 1," +
                COLUMN_SETTER + " TEXT," +
                COLUMN_SCHEDULED + " INTEGER DEFAULT 1" +
                ")";

        public DatabaseHelper(Context context) {
            // Schema version 6; opening a database stored with a lower version calls onUpgrade.
            super(context, "com_evririo_magazinesdk_notifications.db", null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DATABASE_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only version 5 is migrated in place, by rewriting the template values NORMAL_BIG and
            // HEADS_UP to the white template constants. Any other older version drops and
            // recreates the table, losing every stored notification.
            switch (oldVersion) {
                case 5: {
                    db.execSQL("UPDATE " + TABLE_NOTIFICATIONS +
                            " SET " + COLUMN_TEMPLATE + " = '" + NotificationBuilder.Template.NORMAL_BIG_WHITE.name() + "'" +
                            " WHERE " + COLUMN_TEMPLATE + " = 'NORMAL_BIG'");
                    db.execSQL("UPDATE " + TABLE_NOTIFICATIONS +
                            " SET " + COLUMN_TEMPLATE + " = '" + NotificationBuilder.Template.HEADS_UP_WHITE.name() + "'" +
                            " WHERE " + COLUMN_TEMPLATE + " = 'HEADS_UP'");
                    break;
                }

                default:
                    db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
                    db.execSQL(DATABASE_TABLE_CREATE);
                    break;
            }
        }
    }
}

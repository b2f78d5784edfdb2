package com.evririo.lockscreen.statistics.reporting;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the statistics events waiting to be sent: one table, events, with one JSON
 * event per row.
 */
class EventsDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "statistics_events.db";
    private static final int DATABASE_VERSION = 1;

    EventsDbHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT)");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // The events are only a cache of unsent reports, so they are dropped on a schema change.
        db.execSQL("DROP TABLE IF EXISTS events");
        onCreate(db);
    }
}

/*
 * Defines the local database holding SMS inbox and call log entries, each with a read flag that
 * defaults to 0. The helper is built on the application context, so it never keeps the caller's
 * own context.
 */
package com.evririo.lockscreen.plugins.counter.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evririo.lockscreen.utils.CursorUtils;

public class SmsCallLogDbHelper extends SQLiteOpenHelper
{

    private static final String DATABASE_NAME = "sms_support_db.db";
    private static final int DATABASE_VERSION = 4;

    public SmsCallLogDbHelper(final Context ctx)
    {
        super(ctx.getApplicationContext(), DATABASE_NAME, CursorUtils.getCursorFactory(), DATABASE_VERSION);
    }

    @Override
    public void onCreate(final SQLiteDatabase db)
    {
        // sms_id and call_id are UNIQUE, so inserting a row with a duplicate source id fails.
        db.execSQL("CREATE TABLE IF NOT EXISTS sms_inbox (_id INTEGER PRIMARY KEY,sms_id INTEGER UNIQUE,thread_id INTEGER,read INTEGER DEFAULT 0)");

        db.execSQL("CREATE TABLE IF NOT EXISTS calllog_calls (_id INTEGER PRIMARY KEY,call_id INTEGER UNIQUE,date INTEGER,phone_number TEXT,read INTEGER DEFAULT 0)");

    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
    {
        // Every upgrade only creates the call log table if it is missing; existing tables and
        // their data are kept.
        if (newVersion > oldVersion)
        {
            db.execSQL("CREATE TABLE IF NOT EXISTS calllog_calls (_id INTEGER PRIMARY KEY,call_id INTEGER UNIQUE,date INTEGER,phone_number TEXT,read INTEGER DEFAULT 0)");
        }
    }

}

/*
 * Marks every stored SMS and call log row as read in one database transaction. When any row
 * changed, it notifies an optional content observer. A single lazily created instance per process
 * owns the database helper.
 */
package com.evririo.lockscreen.plugins.counter.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evririo.lockscreen.utils.Logger;

public class ReadStatusStore
{
    private static final String LOG_TAG = ReadStatusStore.class.getName();
    private static volatile ReadStatusStore instance;

    private SmsCallLogDbHelper dbHelper;

    private ContentObserver observer;

    private ReadStatusStore(final Context ctx)
    {
        dbHelper = new SmsCallLogDbHelper(ctx);
    }

    /**
     * Synchronized so that only one instance is ever created. The context from the first call is
     * the one used, and later contexts are ignored.
     */
    public static synchronized ReadStatusStore getInstance(final Context ctx)
    {
        if (instance == null)
        {
            instance = new ReadStatusStore(ctx);

        }

        return instance;
    }

    public void markAllRead()
    {
        final SQLiteDatabase db = dbHelper.getReadableDatabase();

        int changedRows = 0;
        // Both updates share one transaction, so a SQLiteException in either one rolls back both,
        // and the exception is only logged.
        db.beginTransaction();
        try
        {

            ContentValues cv = new ContentValues(1);
            cv.put("read", 1);
            changedRows = db.update("sms_inbox", cv, null, null);

            cv = new ContentValues(1);
            cv.put("read", 1);
            changedRows += db.update("calllog_calls", cv, null, null);
            db.setTransactionSuccessful();

        }
        catch (final SQLiteException e)
        {
            Logger.w(LOG_TAG, e.getMessage());
        }
        finally
        {
            db.endTransaction();
        }

        // Observers are notified only when at least one row changed.
        if (changedRows > 0)
        {
            notifyObservers();
        }

    }

    private void notifyObservers()
    {
        if (observer != null)
        {
            observer.dispatchChange(false, null);
        }
    }

}

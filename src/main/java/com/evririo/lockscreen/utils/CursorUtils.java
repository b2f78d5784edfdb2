package com.evririo.lockscreen.utils;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.common.base.Preconditions;

/**
 * Helpers for the cursors that queries return: a query may return null, and code that reads the
 * rows directly needs a cursor.
 */
public final class CursorUtils {

    private CursorUtils() {
    }

    /**
     * @return the cursor, or an empty cursor (no columns, no rows) when the query returned null
     */
    @NonNull
    public static Cursor nonNull(@Nullable final Cursor cursor) {
        return cursor != null ? cursor : new MatrixCursor(new String[0], 0);
    }

    /**
     * Same as {@link #nonNull(Cursor)}.
     */
    @NonNull
    public static Cursor wrap(@Nullable final Cursor cursor) {
        return nonNull(cursor);
    }

    /**
     * Same as {@link #nonNull(Cursor)}.
     */
    @NonNull
    public static Cursor wrapCursor(@Nullable final Cursor cursor) {
        return nonNull(cursor);
    }

    /**
     * @return the cursor
     * @throws NullPointerException when the query returned no cursor
     */
    @NonNull
    public static Cursor requireCursor(@Nullable final Cursor cursor) {
        return Preconditions.checkNotNull(cursor, "the query returned no cursor");
    }

    /**
     * @return the cursor when it can be read, or null when the query returned none or it is
     * already closed
     */
    @Nullable
    public static Cursor toValidCursor(@Nullable final Cursor cursor) {
        return cursor == null || cursor.isClosed() ? null : cursor;
    }

    /**
     * @return the factory for the app's databases: null, which is SQLite's own cursors
     */
    @Nullable
    public static SQLiteDatabase.CursorFactory getCursorFactory() {
        return null;
    }
}

/*
 * Stores search providers and query history in SQLite through one shared helper. It can upsert,
 * delete and read rows of the "search_provider" table, and read, record and clear rows of the
 * "history" table. getInstance creates one process-wide instance on first use, and each method
 * asks dbHelper for a database on every call. Both enabled-provider reads turn rows into entities
 * through readProvider. Both history reads turn rows into HISTORY suggestions through
 * queryHistory. recordQuery updates the use count and time of a query already stored, compared
 * case-insensitively, and inserts the query otherwise.
 */
package com.evririo.lockscreen.plugins.search.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evririo.lockscreen.plugins.search.suggestions.Suggestion;
import com.evririo.lockscreen.plugins.search.suggestions.SuggestionType;
import com.evririo.lockscreen.utils.CursorUtils;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SearchDatabase {
    private static final String LOG_TAG = SearchDatabase.class.getName();
    
    /**
     * Each method gets a readable or writable database from this helper on every call; no database
     * handle is kept in a field.
     */
    private SearchDatabaseHelper dbHelper;

    /**
     * volatile together with the synchronized getInstance means concurrent first calls build one
     * instance and every thread sees it fully constructed.
     */
    private static volatile SearchDatabase instance;

    /**
     * Only the context from the first call reaches the helper; later calls ignore their argument.
     */
    public static synchronized SearchDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new SearchDatabase(context);
        }
        return instance;
    }

    private SearchDatabase(Context context) {
        dbHelper = new SearchDatabaseHelper(context);
    }

    /**
     * Upsert keyed by name. The row is updated first and inserted only when no row matched.
     * Returns false when neither step touched a row or the database reported an error.
     */
    public boolean saveProvider(SearchProviderEntity entity) {
        boolean result = true;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("name", entity.getName());
            values.put("title", entity.getTitle());
            values.put("description",
                    entity.getDescription());
            values.put("provider_name",
                    entity.getProviderName().name());
            values.put("provider_params",
                    entity.getProviderParams());
            values.put("provider_image_params",
                    entity.getProviderImageParams());
            values.put("provider_video_params",
                    entity.getProviderVideoParams());
            values.put("autocomplete_sdk",
                    entity.getAutocompleteSdk().name());
            values.put("icon_url",
                    entity.getIconUrl());
            values.put("inner_icon_url",
                    entity.getInnerIconUrl());
            values.put("enabled",
                    entity.isEnabled() ? 1 : 0);

            // The update runs first and count is the number of rows it changed. A constraint
            // failure surfacing as SQLiteException goes to the catch block, which rolls back.
            long count = db.updateWithOnConflict("search_provider", values,
                    "name=?", new String[] {
                        entity.getName()
                    }, SQLiteDatabase.CONFLICT_ABORT);

            // The || means insert runs only when the update matched no row. insertWithOnConflict
            // returns the new row id, or -1 when nothing was inserted, which gives false.
            if (count > 0 || db.insertWithOnConflict("search_provider",
                    null, values, SQLiteDatabase.CONFLICT_ABORT) > 0) {
                result = true;
            } else {
                Logger.w(LOG_TAG, "Error inserting row " + entity.getName());
                result = false;
            }

            // Marked successful even on the false branch, because neither step changed a row
            // there.
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            // the transaction is rolled back, so the save is reported as failed
            Logger.w(LOG_TAG, e);
            result = false;
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached and rolls back
            // otherwise, so it must run on every path.
            db.endTransaction();
        }
        return result;
    }

    /**
     * Deletes by name with no transaction or catch, so SQLite errors reach the caller. Returns
     * true when at least one row was removed.
     */
    public boolean deleteProvider(SearchProviderEntity entity) {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long count = db.delete("search_provider",
                "name=?", new String[] {
                    entity.getName()
                });
        if (count > 0) {
            result = true;
        }
        return result;
    }

    /**
     * "enabled>=1" matches the 1 that saveProvider writes for enabled entities. No sort order is
     * given, so rows come in whatever order SQLite returns them. Returns an empty list when no row
     * matches.
     */
    public List<SearchProviderEntity> getEnabledProviders() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<SearchProviderEntity> providers = new ArrayList<SearchProviderEntity>();
        Cursor c = null;
        try {
            c = CursorUtils.wrap(db.query("search_provider",
                    SearchDatabaseHelper.Projections.SEARCH_PROVIDER, "enabled>=1", null, null, null, null));
            // The null check covers CursorUtils.wrap or the query handing back no cursor; the
            // finally block closes the cursor on every path.
            while (c != null && c.moveToNext()) {
                providers.add(readProvider(c));
            }
        } finally {
            if (c != null)
                c.close();
        }
        return providers;
    }

    /**
     * Same query as getEnabledProviders, but only the first row is read, and there is no ORDER BY
     * to decide which row that is. Returns null when no provider is enabled.
     */
    public SearchProviderEntity getFirstEnabledProvider() {
        SearchProviderEntity result = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;
        try {
            c = CursorUtils.wrap(db.query("search_provider",
                    SearchDatabaseHelper.Projections.SEARCH_PROVIDER, "enabled>=1", null, null, null, null));
            if (c != null && c.moveToFirst()) {
                result = readProvider(c);
            }
        } finally {
            if (c != null)
                c.close();
        }
        return result;
    }

    /**
     * Reads the row the cursor is on. Every column named here must be in
     * Projections.SEARCH_PROVIDER, or getColumnIndex gives -1. The two enum valueOf calls throw on
     * a stored string that is not a constant name; saveProvider writes those strings with name(),
     * so its rows read back.
     */
    private SearchProviderEntity readProvider(Cursor c) {
        SearchProviderEntity entity = new SearchProviderEntity();
        entity.setName(c.getString(c
                .getColumnIndex("name")));
        entity.setTitle(c.getString(c
                .getColumnIndex("title")));
        entity.setDescription(c.getString(c
                .getColumnIndex("description")));
        entity.setProviderName(SearchProviderEntity.ProviderName.valueOf(c.getString(c
                .getColumnIndex("provider_name"))));
        entity.setProviderParams(c
                .getString(c
                        .getColumnIndex("provider_params")));
        entity.setProviderPmageParams(c
                .getString(c
                        .getColumnIndex("provider_image_params")));
        entity.setProviderVideoParams(c
                .getString(c
                        .getColumnIndex("provider_video_params")));
        entity.setAutocompleteSdk(SearchProviderEntity.AutocompleteSdkName.valueOf(c.getString(c
                .getColumnIndex("autocomplete_sdk"))));
        entity.setIconUrl(c.getString(c
                .getColumnIndex("icon_url")));
        entity.setInnerIconUrl(c
                .getString(c
                        .getColumnIndex("inner_icon_url")));
        // Turns the 1/0 stored by saveProvider back into a boolean.
        entity.setEnabled(c.getInt(c
                .getColumnIndex("enabled")) > 0);
        return entity;
    }

    /**
     * Returns at most 100 entries, newest last_used first. Limit "0, 100" means offset 0, count
     * 100. originalQuery is null because no query was typed.
     */
    public List<Suggestion> getRecentHistory() {
        return queryHistory(null, null, "last_used DESC", "0, "
                + 100, null);
    }

    public List<Suggestion> getHistoryMatching(String query) {
        // Calling trim means a null query throws here. Example: "  wea " becomes the pattern
        // "wea%", which matches "weather" and "Weather map" regardless of case. Results are sorted
        // alphabetically and capped at 6.
        query = query.trim();

        final int MAX_ITEMS = 6;

        return queryHistory("query LIKE ? COLLATE NOCASE", new String[] {
                    query + "%"
                }, "query ASC", "0, " + MAX_ITEMS, query);
    }

    /**
     * Every row becomes a HISTORY suggestion carrying originalQuery. An SQLiteException is logged
     * and the rows collected so far are returned, so the result is a list, possibly empty, and not
     * null.
     */
    private List<Suggestion> queryHistory(String clause, String[] args, String sortOrder,
            String limit, String originalQuery) {
        List<Suggestion> result = new ArrayList<Suggestion>();
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = null;

        try {
            c = CursorUtils.wrap(db.query("history", SearchDatabaseHelper.Projections.HISTORY,
                    clause, args, null, null, sortOrder, limit));
            while (c != null && c.moveToNext()) {
                String query = c.getString(c
                        .getColumnIndex("query"));
                Suggestion suggestion = new Suggestion();
                suggestion.setQuery(query);
                suggestion.setOriginalQuery(originalQuery);
                suggestion.setType(SuggestionType.HISTORY);
                result.add(suggestion);
            }
        } catch (SQLiteException e) {
            Logger.w(LOG_TAG, e);
        } finally {
            if (c != null)
                c.close();
        }

        return result;
    }

    /**
     * Deletes every history row. Returns false when the table was already empty, because no row
     * was removed.
     */
    public boolean clearHistory() {
        boolean result = false;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long count = db.delete("history", null, null);
        if (count > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Trims the query, so null throws. The lookup and the write share one transaction, so they act
     * as one step.
     */
    public boolean recordQuery(String query) {
        boolean result = true;
        query = query.trim();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;
        try {
            c = CursorUtils.wrap(db.query("history",
                    SearchDatabaseHelper.Projections.HISTORY, "query=? COLLATE NOCASE", new String[] {
                        query
                    }, null, null, null, null));

            ContentValues values = new ContentValues();

            // A match exists. Example: a row with used_count 3 gets 4, and last_used is set to the
            // current time in seconds since the epoch.
            if (c != null&& c.moveToFirst()) {
                long lastUsedSeconds = Calendar.getInstance().getTimeInMillis() / 1000L;
                int count = c.getInt(c
                        .getColumnIndex("used_count"));

                values.put("last_used", lastUsedSeconds);
                values.put("used_count", count+1);

                // The WHERE clause uses the same NOCASE match as the lookup, so recording
                // "Weather" updates a stored "weather" row and keeps its stored spelling.
                db.updateWithOnConflict("history",
                        values, "query=? COLLATE NOCASE",
                        new String[] {
                                query
                        },
                        SQLiteDatabase.CONFLICT_ABORT);
                result = true;
            } else {
                // For a new query only the query column is written. The other columns get whatever
                // the table defines for them.
                values.put("query", query);
                long id = db.insertWithOnConflict("history", null, values, 
                        SQLiteDatabase.CONFLICT_ABORT);
                if (id <= 0) {
                    Logger.w(LOG_TAG, "Error inserting row " + query);
                    result = false;
                } else {
                    result = true;
                }
            }

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            Logger.w(LOG_TAG, e);
            result = false;
        } finally {
            db.endTransaction();
            // The cursor is closed after the transaction ends, on both the success and the failure
            // path.
            if (c != null)
                c.close();
        }
        return result;
    }
    
}

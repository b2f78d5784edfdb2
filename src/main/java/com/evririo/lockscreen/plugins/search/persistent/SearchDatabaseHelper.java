package com.evririo.lockscreen.plugins.search.persistent;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The search database: the search providers and the history of queries.
 */
public class SearchDatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "search.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * The columns that {@link SearchDatabase} reads.
     */
    public static final class Projections {
        public static final String[] SEARCH_PROVIDER = {
                "name", "title", "description", "provider_name", "provider_params", "provider_image_params",
                "provider_video_params", "autocomplete_sdk", "icon_url", "inner_icon_url", "enabled"
        };
        public static final String[] HISTORY = {"query", "last_used", "used_count"};

        private Projections() {
        }
    }

    public SearchDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE search_provider ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT NOT NULL UNIQUE, "
                + "title TEXT, "
                + "description TEXT, "
                + "provider_name TEXT NOT NULL, "
                + "provider_params TEXT, "
                + "provider_image_params TEXT, "
                + "provider_video_params TEXT, "
                + "autocomplete_sdk TEXT NOT NULL, "
                + "icon_url TEXT, "
                + "inner_icon_url TEXT, "
                + "enabled INTEGER NOT NULL DEFAULT 1)");
        // last_used is in seconds, as recordQuery writes it
        db.execSQL("CREATE TABLE history ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "query TEXT NOT NULL, "
                + "last_used INTEGER NOT NULL DEFAULT (strftime('%s', 'now')), "
                + "used_count INTEGER NOT NULL DEFAULT 1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // first version of the schema
    }
}

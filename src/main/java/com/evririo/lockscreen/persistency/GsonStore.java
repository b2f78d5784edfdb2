package com.evririo.lockscreen.persistency;

import android.database.sqlite.SQLiteDatabase;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.google.common.base.Supplier;
import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's store of server data: the shared Gson that parses it, and the ORMLite database that
 * keeps it. Every entity class (a class with {@code @DatabaseField}s keyed by a String id) gets
 * its table the first time its DAO is asked for.
 */
public class GsonStore implements AppService {
    private static final String TAG = GsonStore.class.getSimpleName();

    private static final String DATABASE_NAME = "store.db";
    private static final int DATABASE_VERSION = 1;

    private static final Gson GSON = new Gson();

    private final DatabaseHelper helper;
    /**
     * Entity classes whose table is known to exist in this process.
     */
    private final Set<Class<?>> tables = new HashSet<>();

    public GsonStore(@NonNull Application application) {
        helper = new DatabaseHelper(application);
    }

    /**
     * The application's instance (the GsonStore service).
     */
    public static GsonStore getInstance() {
        return Application.getInstance().getPersistencyManager();
    }

    public static Gson getGson() {
        return GSON;
    }

    public <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    /**
     * The DAO of an entity class, its table created if missing.
     *
     * @throws IllegalStateException if the database can't be opened or the table created
     */
    @NonNull
    public <T> Dao<T, String> getDao(@NonNull Class<T> entityClass) {
        try {
            ConnectionSource connectionSource = helper.getConnectionSource();
            synchronized (tables) {
                if (!tables.contains(entityClass)) {
                    TableUtils.createTableIfNotExists(connectionSource, entityClass);
                    tables.add(entityClass);
                }
            }
            return DaoManager.createDao(connectionSource, entityClass);
        } catch (SQLException e) {
            Logger.e(TAG, "getDao " + entityClass.getSimpleName(), e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Supplies the entity's DAO, made on the first get() (off the UI thread, ideally), with
     * unchecked exceptions.
     */
    @NonNull
    public <T> Supplier<RuntimeExceptionDao<T, String>> getDaoProvider(@NonNull final Class<T> entityClass) {
        return SingleUseSupplier.of(new Supplier<RuntimeExceptionDao<T, String>>() {
            @Override
            public RuntimeExceptionDao<T, String> get() {
                return new RuntimeExceptionDao<>(getDao(entityClass));
            }
        });
    }

    private static final class DatabaseHelper extends OrmLiteSqliteOpenHelper {

        DatabaseHelper(Application application) {
            super(application, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
            // tables are created on demand by getDao
        }

        @Override
        public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
                              int oldVersion, int newVersion) {
            // first version of the schema
        }
    }
}

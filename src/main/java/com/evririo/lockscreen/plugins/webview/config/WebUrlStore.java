package com.evririo.lockscreen.plugins.webview.config;

import android.content.Context;

import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.start.server.recommender.model.NextArticleData;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the pages ({@link SetterConfig}s) of the web view starters, by starter name, in the app database.
 * Lists come in screen order; a failed read gives an empty list and a failed write is logged.
 */
public class WebUrlStore {

    private static final String TAG = WebUrlStore.class.getSimpleName();

    /** The setter name of the next-article page of a starter. */
    private static final String NEXT_ARTICLE_SETTER_NAME = "next_article";

    private static WebUrlStore instance;

    private final Dao<SetterConfig, String> dao;

    private WebUrlStore(Dao<SetterConfig, String> dao) {
        this.dao = dao;
    }

    public static synchronized WebUrlStore getInstance(Context context) {
        if (instance == null) {
            instance = new WebUrlStore(GsonStore.getInstance().getDao(SetterConfig.class));
        }
        return instance;
    }

    /**
     * @return all the pages of the starter
     */
    public List<SetterConfig> getConfigs(String starterName) {
        return query(starterName, null, null);
    }

    /**
     * @return the enabled pages of the starter, which the pager shows
     */
    public List<SetterConfig> getActiveConfigs(String starterName) {
        return query(starterName, Boolean.TRUE, null);
    }

    /**
     * @return the pages of the starter that the user can see in the settings (not the internal-only ones)
     */
    public List<SetterConfig> getSettingsConfigs(String starterName) {
        return query(starterName, null, Boolean.FALSE);
    }

    private List<SetterConfig> query(String starterName, Boolean enabled, Boolean internalOnly) {
        try {
            QueryBuilder<SetterConfig, String> builder = dao.queryBuilder();
            Where<SetterConfig, String> where = builder.where().eq(SetterConfig.COLUMN_STARTER_NAME, new SelectArg(starterName));
            if (enabled != null) {
                where.and().eq(SetterConfig.COLUMN_ENABLED, enabled);
            }
            if (internalOnly != null) {
                where.and().eq(SetterConfig.COLUMN_INTERNAL_ONLY, internalOnly);
            }
            return builder.orderBy(SetterConfig.COLUMN_SCREEN, true).query();
        } catch (SQLException e) {
            Logger.e(TAG, "query " + starterName, e);
            return new ArrayList<>();
        }
    }

    /**
     * Adds the pages; a page already stored is kept as it is.
     */
    public void addConfigs(List<SetterConfig> configs) {
        for (SetterConfig config : configs) {
            config.updateId();
            try {
                dao.createIfNotExists(config);
            } catch (SQLException e) {
                Logger.e(TAG, "addConfigs " + config, e);
            }
        }
    }

    /**
     * Writes the pages, adding the new ones and replacing the stored ones.
     */
    public void saveConfigs(List<SetterConfig> configs) {
        for (SetterConfig config : configs) {
            config.updateId();
            try {
                dao.createOrUpdate(config);
            } catch (SQLException e) {
                Logger.e(TAG, "saveConfigs " + config, e);
            }
        }
    }

    /**
     * Writes the pages that are stored already (their enabled flags, say); others are left out.
     */
    public void updateConfigs(List<SetterConfig> configs) {
        for (SetterConfig config : configs) {
            config.updateId();
            try {
                dao.update(config);
            } catch (SQLException e) {
                Logger.e(TAG, "updateConfigs " + config, e);
            }
        }
    }

    /**
     * Makes the next-article pages: for each, an internal-only page of its target starter that opens the
     * next-article reader on its address.
     */
    public List<SetterConfig> createNextArticleConfigs(List<NextArticleData> data) {
        final List<SetterConfig> configs = new ArrayList<>();
        for (NextArticleData item : data) {
            final SetterConfig config = new SetterConfig();
            config.setStarterName(item.getTargetStarter());
            config.setSetterName(NEXT_ARTICLE_SETTER_NAME);
            config.setUrl(item.getUrl());
            config.setPluginTag(item.getUrl());
            config.setInternalOnly(true);
            configs.add(config);
        }
        return configs;
    }

    /**
     * Removes all the pages of the starter.
     */
    public void removeConfigs(String starterName) {
        try {
            DeleteBuilder<SetterConfig, String> builder = dao.deleteBuilder();
            builder.where().eq(SetterConfig.COLUMN_STARTER_NAME, new SelectArg(starterName));
            builder.delete();
        } catch (SQLException e) {
            Logger.e(TAG, "removeConfigs " + starterName, e);
        }
    }
}

/*
 * Handles queued work on JobIntentService's background thread. It applies per-plugin state from
 * the intent's extras, then passes the same intent to the widget update and to search persistence.
 * enqueueWork uses the application instance as the context and the fixed job id. Plugin state is
 * applied only when the intent carries extras, while the widget and search steps run either way.
 */
package com.evririo.lockscreen.plugins.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.search.persistent.SearchPersistence;
import com.evririo.lockscreen.widgets.WidgetManager;

import java.util.List;

/**
 * Intent service that updates the plugin model as part of a livescreen
 *
 */
public class LivescreenIntentService extends JobIntentService
{
    private static final String TAG = LivescreenIntentService.class.getSimpleName();

    /**
     * Unique job ID for this service. Must be the same for all calls of {@link #enqueueWork(Context, Class, int, Intent)}.
     */
    public static final int JOB_ID = 1001;

    /**
     * Callers need no Context because the application instance is used to enqueue.
     */
    public static void enqueueWork(@NonNull final Intent work)
    {
        enqueueWork(Application.getInstance(), LivescreenIntentService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(final Intent intent)
    {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        final List<ILockScreenPlugin> pluginList = PluginsController.getDefaultInstance().getPluginList();

        final Bundle extras = intent.getExtras();
        if (extras != null)
        {
            // One applier is shared by all plugins and reads and writes the default preferences.
            // Each plugin looks up only its own keys in the shared extras bundle.
            final PluginStateApplier pluginStateApplier = new PluginStateApplier(this, prefs);
            for (final ILockScreenPlugin plugin : pluginList)
            {
                pluginStateApplier.applyPluginState(plugin, extras);
            }
        }

        WidgetManager.updateWidgetsFromIntent(intent, this);

        SearchPersistence.saveFromIntent(intent, this.getApplicationContext());
    }
}

/*
 * Fetches content for a notification from the URL held in the record's source parameter, then
 * opens it either in a web view plugin or in an in-app browser activity. The constructor creates
 * the loader with this object as its callback. A priority update starts a fetch, and the first
 * entity that comes back becomes the cached response that loadIcon, saveState, refresh and both
 * open paths read. A missing priority clears that cache, and a saved bundle can fill it again.
 * Both open paths read the click URL from response, so a fetch or a restore has to have set it
 * first.
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.notifications.playbuzz.PlaybuzzFetchTask;
import com.evririo.lockscreen.notifications.playbuzz.PlaybuzzLoader;
import com.evririo.lockscreen.notifications.playbuzz.PlaybuzzResponseEntity;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;

import java.util.List;

public class PlaybuzzNotification extends AbsNotification implements PlaybuzzFetchTask.PlaybuzzCallback {


    private PlaybuzzLoader playbuzzLoader;
    private PlaybuzzResponseEntity response;
    private String mUrl;



    protected PlaybuzzNotification(final Context context,
                                   NotificationDAO dao,
                                   final NotificationController parentController) {
        super(context, dao, parentController);
        mUrl = dao.sourceParam;
        playbuzzLoader = new PlaybuzzLoader(this);
    }

    @Override
    protected void onPriorityUpdated() {
        playbuzzLoader.load(mUrl);
    }


    @Override
    public void onEntriesLoaded(List<PlaybuzzResponseEntity> entities) {

        // Only the first entity is kept. A null or empty list leaves the cached response as it was
        // and is reported through onLoadFailed.
        if (entities != null && entities.size() > 0) {
            response = entities.get(0);
            // Passes true here for fresh data, while refresh passes false when it rebuilds from
            // the cached copy.
            loadIcon(response, true);
        } else {
            onLoadFailed(new Exception("Server returned empty response"));
        }
    }

    @Override
    public void error(final Exception e) {
        // any fetch error is reported as it was raised
        onLoadFailed(e);
    }

    @Override
    protected void onOpenWithPlugin(@NonNull ILockScreenPlugin plugin) {
        // Only a WebViewPlugin can host the reader. Any other plugin falls back to the in-app
        // browser path.
        if (plugin instanceof WebViewPlugin) {
            WebViewPlugin webviewPlugin = (WebViewPlugin) plugin;
            BaseReaderController controller = new GenericReader(
                    LockerActivity.getCurrentActivity(),
                    webviewPlugin,
                    webviewPlugin.getPluginId(),
                    NotificationDAO.Source.PLAYBUZZ
            );
            // The reader opens at the click URL of the cached response rather than at the data
            // source URL.
            controller.setReaderStartUrl(response.getClickUrl());
            webviewPlugin.loadNotification(controller);
        } else {
            openWithoutPlugin();
        }
    }

    @Override
    protected void openWithoutPlugin() {
        // The extras are plain string keys, so they have to match the keys the browser activity
        // looks up.
        Intent mIntent = new Intent(mContext, NotificationInAppBrowser.class);
        mIntent.putExtra("data_source_url_bundle_key", dao.sourceParam);
        mIntent.putExtra("start_url_bundle_key", response.getClickUrl());
        mIntent.putExtra("notification_source_bundle_key", NotificationDAO.Source.PLAYBUZZ);
        mIntent.putExtra("notification_name_bundle_key", getName());
        mIntent.putExtra("plugin_id_bundle_key", dao.targetStarter);
        mContext.startActivity(mIntent);
    }

    @CallSuper
    @Override
    public void saveState(final Bundle mBundle) {
        super.saveState(mBundle);
        //saving last version of notification
        if (response != null) {
            // The entity is written only when one exists, so a later restoreFromBundle finds no
            // key if nothing was ever loaded.
            mBundle.putSerializable("playbuzz_response_entity_key", response);
        }
    }

    @Override
    protected void onPriorityMissing() {
        // With the cache cleared, refresh does nothing and saveState writes no entity until the
        // next successful load.
        response = null;
    }

    @Override
    protected boolean restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("playbuzz_response_entity_key")) {
            response = (PlaybuzzResponseEntity)savedInstanceState.getSerializable("playbuzz_response_entity_key");
        }
        // Returns true whenever response is non-null, even if it was already set before this call
        // and the bundle had no key.
        return response != null;
    }

    @Override
    public void refresh() {
        // Rebuilds only from the cache and starts no fetch. If nothing is cached, the call does
        // nothing.
        if (response != null) {
            //if there is response cached we create notification from it
            loadIcon(response, false);
        }
    }

}

/*
 * Loads a notification entity from the URL in the DAO's sourceParam and shows it on the lock
 * screen. onPriorityUpdated queues a VServUrlRequest on the shared executor with this object as
 * its listener. onSuccess parses the JSON into vservEntity and calls loadIcon, while onFailure
 * reports the error. Opening uses the entity's click URL, either in a GenericReader on a
 * WebViewPlugin or in NotificationInAppBrowser, so vservEntity must be set first, either by a
 * successful load or by restoreFromBundle. saveState and restoreFromBundle carry the entity across
 * state saves under "vserv_entity_key".
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.notifications.vserv.VServNotificationEntity;
import com.evririo.lockscreen.notifications.vserv.VServResponseListener;
import com.evririo.lockscreen.notifications.vserv.VServUrlRequest;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.webview.WebViewPlugin;
import com.evririo.lockscreen.utils.NetworkRequestQueue;
import com.google.gson.Gson;

public class VServNotification extends AbsNotification implements VServResponseListener {

    private static final String TAG = VServNotification.class.getCanonicalName();

    private String mUrl;
    private NetworkRequestQueue settings;
    private Gson gsonParser;
    private VServNotificationEntity vservEntity;

    protected VServNotification(Context context, NotificationDAO dao, NotificationController controller) {
        super(context, dao, controller);
        // The endpoint that returns the entity JSON. openWithoutPlugin reads the same value again
        // from dao.sourceParam.
        mUrl = dao.sourceParam;
        settings = NetworkRequestQueue.getInstance();
        gsonParser = new Gson();
    }

    @Override
    protected void onPriorityUpdated() {
        // The request reports back through onSuccess or onFailure on this instance.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.execute(
                new VServUrlRequest(mUrl, this, settings));
    }

    @Override
    protected void onOpenWithPlugin(@NonNull ILockScreenPlugin plugin) {
        if (plugin instanceof WebViewPlugin) {
            WebViewPlugin webViewPlugin = (WebViewPlugin) plugin;
            BaseReaderController controller = new GenericReader(LockerActivity.getCurrentActivity(),
                    webViewPlugin, webViewPlugin.getPluginId(), NotificationDAO.Source.VSERV);
            // vservEntity is dereferenced here and in openWithoutPlugin, so opening is only valid
            // after a load or a restore.
            controller.setReaderStartUrl(vservEntity.getClickUrl());
            webViewPlugin.loadNotification(controller);
        } else {
            openWithoutPlugin();
        }
    }

    @Override
    protected void openWithoutPlugin() {
        Intent intent = new Intent(mContext, NotificationInAppBrowser.class);
        intent.putExtra("data_source_url_bundle_key", dao.sourceParam);
        intent.putExtra("start_url_bundle_key", vservEntity.getClickUrl());
        intent.putExtra("notification_source_bundle_key", NotificationDAO.Source.VSERV);
        intent.putExtra("notification_name_bundle_key", getName());
        intent.putExtra("plugin_id_bundle_key", dao.targetStarter);
        mContext.startActivity(intent);
    }

    @Override
    @CallSuper
    public void saveState(Bundle bundle) {
        super.saveState(bundle);
        // The key is written only for a non-null entity, which lets restoreFromBundle use
        // containsKey to tell whether one was saved.
        if (vservEntity != null) {
            bundle.putSerializable("vserv_entity_key", vservEntity);
        }
    }

    @Override
    protected void onPriorityMissing() {
        vservEntity = null;
    }

    @Override
    protected boolean restoreFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("vserv_entity_key")) {
            vservEntity = (VServNotificationEntity)savedInstanceState.getSerializable("vserv_entity_key");
        }
        // True if the bundle held an entity or one was already in memory. For example, a bundle
        // without the key still returns true when an earlier onSuccess set vservEntity.
        return vservEntity != null;
    }

    @Override
    public void refresh() {
        if (vservEntity != null) {
            loadIcon(vservEntity, false);
        }
    }

    @Override
    public void onSuccess(String responseString) {
        // The parsed entity is stored before loadIcon so that refresh, saveState and opening can
        // use it later; true marks this as a fresh load.
        vservEntity = gsonParser.fromJson(responseString, VServNotificationEntity.class);
        loadIcon(vservEntity, true);
    }

    @Override
    public void onFailure(String message) {
        onLoadFailed(new Exception(message));
    }
}

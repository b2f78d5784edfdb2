package com.evririo.lockscreen.plugins.external;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.widget.ListView;

import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.AbstractPlugin;
import com.evririo.lockscreen.plugins.INotification;
import com.evririo.lockscreen.plugins.external.handlers.ContentHandler;
import com.evririo.lockscreen.plugins.external.handlers.ContentUpdateHandler;
import com.evririo.lockscreen.ui.child.AbstractAnimatedChild;
import com.evririo.lockscreen.ui.sliderPlugin.PluginSliderChild;
import com.evririo.lockscreen.utils.Logger;

/**
 * A starter that shows the content of another app (an external plugin): the app describes the
 * starter ({@link ExternalPluginInfo}) and sends its items, shown in the template it names. The
 * app is asked for its content (message 200, answered with 201) and tells of new content
 * (message 300 registers for the 301 notices). A plugin the server announced while its app is
 * not connected ({@link DummyBinder}) shows only the content it is given.
 */
public class GenericExternalPlugin extends AbstractPlugin implements ContentListener {

    private static final String TAG = GenericExternalPlugin.class.getSimpleName();

    public static final int MSG_REQUEST_CONTENT = 200;
    public static final int MSG_REGISTER_CONTENT_UPDATES = 300;

    private final ExternalPluginInfo info;
    private final IBinder binder;
    private volatile PluginListAdapter adapter;
    private ListView listView;
    private PluginSliderChild child;

    public GenericExternalPlugin(Context context, IBinder binder, ExternalPluginInfo info) {
        super(context, info.getStarterIcons());
        this.info = info;
        this.binder = binder;
        if (binder != null && !(binder instanceof DummyBinder)) {
            send(MSG_REGISTER_CONTENT_UPDATES, new Messenger(new ContentUpdateHandler(this)));
            requestContent();
        }
    }

    private void requestContent() {
        send(MSG_REQUEST_CONTENT, new Messenger(new ContentHandler(this)));
    }

    private void send(int what, Messenger replyTo) {
        try {
            final Message message = Message.obtain(null, what);
            message.replyTo = replyTo;
            new Messenger(binder).send(message);
        } catch (RemoteException e) {
            Logger.e(TAG, "send " + what + " to " + info.getComponentName(), e);
        }
    }

    @Override
    public void contentReceived(final Bundle[] content) {
        Logger.d(TAG, "contentReceived: " + content.length + " items from " + info.getComponentName());
        adapter = PluginListAdapter.create(content, info.getContentTemplate(), info.getTitle());
        ExecutorsController.INSTANCE.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listView != null) {
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public void contentUpdated() {
        requestContent();
    }

    @Override
    public AbstractAnimatedChild getChild(int screen, LockerActivity.PluginViewType viewType) {
        if (child == null) {
            listView = new ListView(getContext());
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            child = new PluginSliderChild(getContext(), listView);
        }
        return child;
    }

    @Override
    public int getScreenCount(LockerActivity.PluginViewType viewType) {
        return 1;
    }

    @Override
    public void update(int screen, boolean isOpen) {
        final PluginListAdapter current = adapter;
        if (current != null) {
            if (listView != null) {
                current.setSize(listView.getWidth(), listView.getHeight());
            }
            current.notifyDataSetChanged();
        }
    }

    @Override
    public INotification getNotification(int position) {
        return null;
    }

    @Override
    public void unlock(int screen) {
    }

    @Override
    public String getName() {
        return info.getTitle();
    }

    @Override
    public String getDescription() {
        return info.getDescription();
    }

    @Override
    public String getScreenDescription(int pos) {
        return info.getDescription();
    }

    @Override
    public String getScreenInfo(int pos) {
        return info.getTitle();
    }

    @Override
    public int getTitleFontColor() {
        return info.getTitleColor() != null ? info.getTitleColor() : super.getTitleFontColor();
    }

    /**
     * Opens the app's own page when it gives one.
     */
    @Override
    public Intent getSettingsIntent() {
        return info.getClickLink() == null ? null : new Intent(Intent.ACTION_VIEW, info.getClickLink());
    }

    @Override
    public String getPluginId() {
        return info.getComponentName().flattenToString();
    }

    @Override
    public String getPackageName() {
        return info.getComponentName().getPackageName();
    }

    @NonNull
    @Override
    protected Drawable getDefaultSettingsIcon() {
        return info.getIcon();
    }
}

/*
 * Finds plugin services that answer the "EVRIRIO_PLUGIN" intent, binds to them, asks each for its
 * settings over a Messenger, and registers the resulting GenericExternalPlugin with
 * PluginsController under the flattened component name. Setters sent by the server are persisted
 * in ExternalPluginSetterStore and shown as placeholder plugins keyed "package/dummy" and backed
 * by a DummyBinder. When that package's real service connects, the placeholder and its stored
 * setter are removed. On disconnect, the placeholder is rebuilt if a setter is still stored.
 * pluginConnections holds binders of both kinds. loadingState records whether requested bindings
 * have arrived, and stateNotifier passes its changes on to listeners.
 */
package com.evririo.lockscreen.plugins.external;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleExtension;
import com.evririo.lockscreen.plugins.controller.PluginsController;
import com.evririo.lockscreen.plugins.external.handlers.SettingsHandler;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.utils.DAOException;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.ObjectStore;
import com.evririo.lockscreen.utils.assertion.Assert;
import com.evririo.lockscreen.utils.throttle.ConditionGate;
import com.evririo.lockscreen.utils.throttle.ConditionGate.Condition;
import com.evririo.lockscreen.utils.throttle.ConditionGate.ConditionListener;
import com.evririo.start.api.PluginBundleValidator;
import com.evririo.start.server.recommender.model.ExternalPluginSetter;

import java.io.InvalidObjectException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plugin manager for all external plugins, both app registered ones and server initiated ones
 */
public class ExternalPluginManager implements ServiceConnection,
        AppLifecycleExtension, SettingsCallback {

    private static final String TAG = ExternalPluginManager.class.getSimpleName();

    /**
     * Keyed by package name, which is the key addSetter stores under and that connect and
     * disconnect look up.
     */
    private final ObjectStore<ExternalPluginSetter, String> setterStore;
    /**
     * A concurrent map, because disconnect recovery calls startPlugin on QUEUE_EXECUTOR while
     * binder callbacks also write to it.
     */
    private final Map<ComponentName, IBinder> pluginConnections = new ConcurrentHashMap<>();
    private final Context context;

    /** Represents actual (flag) state of this object. */
    private Condition loadingState = new Condition(false);

    /** Allows to listen for changes of {@link #loadingState}. */
    private final ConditionGate stateNotifier = new ConditionGate(loadingState);

    private ExternalPluginManager(Context context) {
        setterStore = new ExternalPluginSetterStore(context);
        this.context = context;
    }

    public static ExternalPluginManager create(Context context) {
        return new ExternalPluginManager(context);
    }

    @Override
    @UiThread
    public void onAppCreate(@NonNull Application context) {
        try {
            // Every stored setter becomes a placeholder, including setters for installed packages;
            // their placeholders are replaced once the real service connects.
            for (ExternalPluginSetter setter : setterStore.getAll()) {
                startPlugin(setter);
            }
        } catch (DAOException e) {
            Assert.assertTrue(e.toString(),false);
            Logger.logException(TAG, e);
        }
    }

    public void bindPluginServices() {
        // Stays false if the service query throws, so loadingState is then reported as not
        // satisfied.
        boolean all = false;
        try {
            List<ResolveInfo> list = context.getPackageManager().queryIntentServices(new Intent("EVRIRIO_PLUGIN"), 0);
            Logger.d(TAG, "Resolved plugins: " + list);
            all = true;
            for (ResolveInfo info : list) {
                ComponentName componentName = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
                // Binds a component that has no entry or whose entry is still a DummyBinder.
                if (!pluginConnections.containsKey(componentName) ||
                        pluginConnections.get(componentName) instanceof DummyBinder) {
                    Intent serviceIntent = new Intent("EVRIRIO_PLUGIN");
                    serviceIntent.setComponent(componentName);
                    context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE); //bind if plugin is not connected yet
                    all = false; // Yet just requested [plugin connections]. To be done next > connected. (connections arrive async).
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, e);
        }
        // Example: two resolved services, one already connected and one newly bound, leave all
        // false. An empty list, or one whose services are all connected, sets it true.
        loadingState.setSatisfied(all); // notify if there is NOT plugins that are in the process of [loading]:
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Logger.d(TAG, "onServiceConnected() called with: name = [" + componentName + "], service = [" + iBinder + "]");
        // Any single connection marks loading as satisfied, even while other requested bindings
        // are still pending.
        loadingState.setSatisfied(true);

        // Built the same way startPlugin keys a placeholder, so the server-made entry for this
        // package is the one removed.
        ComponentName dummy = new ComponentName(componentName.getPackageName(), "dummy");
        if (pluginConnections.containsKey(dummy)) {
            PluginsController.getDefaultInstance().removePlugin(dummy.flattenToString());
        }
        try {
            // Dropping the stored setter means a later disconnect finds nothing to restore, so the
            // real plugin is not replaced by its placeholder.
            setterStore.remove(componentName.getPackageName());
        } catch (DAOException e) {
            Logger.w(TAG, e);
        }
        // Stored before the settings request is sent, so settingsReceived can find this binder
        // when the reply arrives.
        pluginConnections.put(componentName, iBinder);
        sendPluginInfoRequest(componentName, iBinder);
    }

    private void sendPluginInfoRequest(ComponentName componentName, IBinder iBinder) {
        try {
            Messenger messenger = new Messenger(iBinder);
            Message message = Message.obtain(null, 100);
            // The reply Messenger wraps a SettingsHandler that is given this manager as its
            // SettingsCallback.
            message.replyTo = new Messenger(new SettingsHandler(componentName, this));
            messenger.send(message);
        } catch (RemoteException e) {
            Logger.e(TAG, "sendPluginInfoRequest", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.d(TAG, "onServiceDisconnected() called with: name = [" + name + "]");
        loadingState.setSatisfied(true);
        pluginConnections.remove(name);
        PluginsController.getDefaultInstance().removePlugin(name.flattenToString());
        // The lookup passes no factory, so a package without a stored setter raises DAOException.
        // That exception is logged here at info level instead of reaching the null check.
        ExecutorsController.INSTANCE.QUEUE_EXECUTOR.submit(new Runnable() {

            @Override
            public void run() {
                try {
                    ExternalPluginSetter setter = setterStore.get(name.getPackageName(), null);
                    if (setter != null) {
                        startPlugin(setter);
                    }
                } catch (Exception e) {
                    Logger.i(TAG, e.getMessage());
                }
            }

        });
    }

    @Override
    public void settingsReceived(Bundle bundle) {
        ComponentName componentName = (ComponentName) bundle.getParcelable("componentName");
        try {
            // A bundle that fails validation is logged and dropped, and no plugin is registered
            // for that component.
            PluginBundleValidator.validate(bundle);
        } catch (InvalidObjectException e) {
            Logger.e(TAG, "Error in external plugin: plugin=" + componentName.getPackageName(), e);
            return;
        }
        // The binder stored at connection time is handed to the plugin, and a plugin with no saved
        // state starts enabled.
        ExternalPluginInfo info = new ExternalPluginInfo(bundle, Application.getInstance());
        registerPlugin(new GenericExternalPlugin(context.getApplicationContext(),
                pluginConnections.get(componentName), info), componentName, true);
    }

    private static boolean isPackageInstalled(String packagename) {
        PackageManager pm = Application.getInstance().getPackageManager();
        try {
            // Only used as an existence check: NameNotFoundException means the package is absent.
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Registers an external plugin on server request; the plugin is started right away
     * if its package is not installed
     */
    public void addSetter(ExternalPluginSetter setter) {
        try {
            // A store failure is only logged; the placeholder is still started below when the
            // package is missing.
            setterStore.put(setter.getPackageName(), setter);
        } catch (DAOException e) {
            Logger.i(TAG, e.getMessage());
        }
        // Installed packages get no placeholder here; their own service supplies the plugin when
        // it binds.
        if(!isPackageInstalled(setter.getPackageName())) {
            startPlugin(setter);
        }
    }

    private void startPlugin(ExternalPluginSetter setter) {
        ExternalPluginInfo info = new ExternalPluginInfo(setter, Application.getInstance());
        DummyBinder connection = new DummyBinder();
        // The info's component is "package/dummy", the same key used for registration below and
        // checked in onServiceConnected.
        pluginConnections.put(info.getComponentName(), connection);
        GenericExternalPlugin plugin = new GenericExternalPlugin(context.getApplicationContext(), connection, info);
        // A placeholder shows exactly one content item, built from the setter's content fields.
        plugin.contentReceived(buildContentBundles(setter));
        registerPlugin(plugin, new ComponentName(setter.getPackageName(), "dummy"), setter.isEnable());
    }

    private static Bundle[] buildContentBundles(ExternalPluginSetter setter) {
        Bundle[] out = new Bundle[1];
        Bundle bundle = new Bundle();
        bundle.putString("title1", setter.getContentTitle());
        // Fixed text colours, and screenTitle is a single space, because setters carry no styling
        // of their own.
        bundle.putString("title1Color", "#282828");
        bundle.putString("itemText", setter.getContentText());
        bundle.putString("itemTextColor", "#8D8D8D");
        bundle.putParcelable("imageUrl", Uri.parse(setter.getImageUrl()));
        bundle.putParcelable("onClickLink", Uri.parse(setter.getActionUrl()));
        bundle.putString("screenTitle", " ");
        out[0] = bundle;
        return out;
    }

    private void registerPlugin(GenericExternalPlugin plugin, ComponentName componentName, boolean state) {
        //Check if plugin settings are set, if not, apply the given state
        if (!PluginSettings.isPluginStateStored(context, plugin)) {
            plugin.setEnabled(state);
            PluginSettings.setPluginEnabled(context, plugin, state, false);
        }
        PluginsController.getDefaultInstance().addPlugin(componentName.flattenToString(), plugin);
    }

    /** Allows to adds a listener for external plugins state changes (all them are re-connected, i.e. restored) */
    public void addStateListener(ConditionListener listener) {
        stateNotifier.addListener(listener);
    }

}

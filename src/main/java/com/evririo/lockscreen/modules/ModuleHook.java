package com.evririo.lockscreen.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.evririo.start.server.recommender.model.OnOffApp;

import java.util.Collection;

/**
 * An optional module of the app. {@link ModuleManager} creates each one named in the
 * dynamic_app_modules array through its public no-argument constructor and passes it the app's
 * events.
 */
public interface ModuleHook {

    /**
     * Prepares the module.
     *
     * @return the module's id, never null
     */
    @NonNull
    String initialize();

    void onApplicationCreate(Application application);

    /**
     * @return the components the module adds to the app, never null
     */
    @NonNull
    Collection<ComponentName> getComponents();

    void onReferralReceive(Context context, Intent intent);

    /**
     * @return true when the module handled the setting
     */
    boolean handleCustomization(OnOffApp onOffApp);

    /**
     * @return true when the module handled the setter
     */
    boolean handleCustomization(GeneralSetter setter);
}

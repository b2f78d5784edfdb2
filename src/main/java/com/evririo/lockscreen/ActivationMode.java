package com.evririo.lockscreen;

import android.content.ComponentName;

import com.evririo.lockscreen.customization.CustomizationService;
import com.evririo.lockscreen.delayedActivation.DelayedActivationBroadcastReceiver;
import com.evririo.lockscreen.disable.DisableStartPostponeBroadcastReceiver;
import com.evririo.lockscreen.go.R;
import com.evririo.lockscreen.plugins.musicplayer.MusicPlayerBroadcastReceiver;
import com.evririo.lockscreen.plugins.statusbarnotifications.NotificationService;
import com.evririo.lockscreen.receivers.AppAddedBroadcastReceiver;
import com.evririo.lockscreen.receivers.AppRemoveBroadcastReceiver;
import com.evririo.lockscreen.simstate.SimStateReceiver;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Each mode fixes the locker and sync flags. Its body chooses whether the
 * DelayedActivationBroadcastReceiver is included: ACTIVE and DISABLED include it, SUSPENDED and
 * PASSIVE do not.
 */
public enum ActivationMode implements KeepClass {
    ACTIVE("Enable", true, true) {
        @Override
        protected final List<ComponentName> getComponentsNames(final Application context) {
            return createComponents(true, context);
        }
    },
    SUSPENDED("Suspended", false, true) {
        @Override
        protected final List<ComponentName> getComponentsNames(final Application application) {
            return createComponents(false, application);
        }
    },
    DISABLED("Disable", false, false) {
        @Override
        protected final List<ComponentName> getComponentsNames(final Application application) {
            return createComponents(true, application);
        }
    },
    PASSIVE("Passive", false, false) {
        @Override
        protected final List<ComponentName> getComponentsNames(final Application application) {
            return createComponents(false, application);
        }
    };

    /**
     * These match the display names given to the constructor, not the constant names.
     */
    protected static final String SUSPENDED_NAME = "Suspended";
    protected static final String PASSIVE_NAME = "Passive";
    private static final String TAG = ActivationMode.class.getSimpleName();

    private final boolean mLockerEnabled;
    private final boolean mSynchronizationEnabled;
    private final String mName;

    private ActivationMode(final String name, final boolean isLockerEnabled, final boolean isSynchronizationEnabled) {
        mName = name;
        mLockerEnabled = isLockerEnabled;
        mSynchronizationEnabled = isSynchronizationEnabled;
    }

    /** @return a value indicating if this activation mode allows the locker */
    public boolean isLockerEnabled() {
        return mLockerEnabled;
    }

    /** @return a value indicating if this activation mode allows synchronization */
    public boolean isSynchronizationEnabled() {
        return mSynchronizationEnabled;
    }

    /** @return the name of the activation mode */
    public String getName() {
        return mName;
    }

    /**
     * Returns the activation mode for the given activation mode string
     * @param activationModeString - activation mode string
     * @return - null if not found
     */
    public static ActivationMode from(final String activationModeString) {
        // Matches the constant name() such as "ACTIVE", not the display name from getName().
        // "Enable" therefore returns null. Matching is case-sensitive, and null input also logs
        // and returns null.
        for (final ActivationMode activationMode : ActivationMode.values()) {
            if (activationMode.name().equals(activationModeString)) {
                return activationMode;
            }
        }

        Logger.e(TAG, "from() - should NOT be here! NO activation mode for mode string = " + activationModeString);
        return null;
    }

    /**
     * Returns the components which should be activated in current mode
     * @param application - application context
     * @return - list of components which should be activated in current mode
     */
    protected abstract List<ComponentName> getComponentsNames(final Application application);

    /**
     * @param shouldActivatePassiveComponents - a flag indicating if the delayed activation
     * broadcast receiver should be included in created components list
     * @return a list of all broadcast receivers and services that may be started
     * according to the current activation mode
     */
    protected List<ComponentName> createComponents(final boolean shouldActivatePassiveComponents, final Application application) {
        // A new list is built on each call. Only three entries are conditional:
        // CustomizationService needs sync (ACTIVE, SUSPENDED),
        // DisableStartPostponeBroadcastReceiver needs the locker (ACTIVE only), and
        // NotificationService depends on a resource flag. Everything else is always added.
        final List<ComponentName> componentsList = new ArrayList<>();

        if(isSynchronizationEnabled()) {
            componentsList.add(new ComponentName(application, CustomizationService.class));
        }

        if (shouldActivatePassiveComponents) {
            componentsList.add(new ComponentName(application, DelayedActivationBroadcastReceiver.class));
        }


        if (application.getResources().getBoolean(R.bool.status_bar_notification_service_enabled)) {
            componentsList.add(new ComponentName(application, NotificationService.class));
        }

        componentsList.add(new ComponentName(application, ScreenBroadCastReciever.class));

        if (isLockerEnabled()) {
            componentsList.add(new ComponentName(application, DisableStartPostponeBroadcastReceiver.class));
        }

        componentsList.add(new ComponentName(application, ReferralReceiver.class));

        componentsList.add(new ComponentName(application, OnUpgradeReceiver.class));

        componentsList.add(new ComponentName(application, AppRemoveBroadcastReceiver.class));
        componentsList.add(new ComponentName(application, AppAddedBroadcastReceiver.class));
        componentsList.add(new ComponentName(application, ThemePluginInstalledBroadcastReceiver.class));

        componentsList.add(new ComponentName(application, SimStateReceiver.class));

        componentsList.add(new ComponentName(application, MusicPlayerBroadcastReceiver.class));

        // Module components go last, with no check for duplicates against the entries above.
        componentsList.addAll(application.getModuleManager().getAllComponents());

        return componentsList;
    }
}

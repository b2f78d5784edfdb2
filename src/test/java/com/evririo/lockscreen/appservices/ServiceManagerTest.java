package com.evririo.lockscreen.appservices;

import static org.junit.Assert.assertTrue;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.VibrationManager;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.modules.ModuleManager;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.lockscreen.plugins.external.ExternalPluginManager;
import com.evririo.lockscreen.proximity.ProximityManager;
import com.evririo.lockscreen.pushmessaging.PushProvider;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.evririo.lockscreen.receivers.PowerJobScheduler;
import com.evririo.lockscreen.settings.ShortcutIconCache;
import com.evririo.lockscreen.statistics.reporting.StatisticsSync;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.utils.suspendMonetization.SuspendMonetizationHandler;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every service that the app asks for by class is there once the app has started, and is built
 * only once.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceManagerTest {

    @Test
    public void allServicesResolve() {
        List<Class<? extends AppService>> services = Arrays.asList(LocationProvider.class, ThemeManager.class,
                ModuleManager.class, GsonStore.class, SuspendMonetizationHandler.class, PartnerStore.class,
                ExternalPluginManager.class, OsdStatsSettings.class, ConnectivityStateReceiver.class,
                PushProvider.class, ShortcutIconCache.class, EventBusHolder.class, CrashlyticsInitializer.class,
                ProximityManager.class, StatisticsSync.class, PowerJobScheduler.class, VibrationManager.class,
                KeyguardIntentHandler.class, ApplicationStateMonitor.class);
        Application app = Application.getInstance();
        for (Class<? extends AppService> service : services) {
            AppService instance = app.getService(service);
            assertTrue(service.getSimpleName(), service.isInstance(instance) && instance == app.getService(service));
        }
    }
}

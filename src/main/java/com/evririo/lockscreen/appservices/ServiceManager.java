/*
 * Registry of app services. The constructor maps each service class to a factory that creates
 * nothing until asked. Each factory is timed with a Span and wrapped in SingleUseSupplier.
 * getService looks up the class, takes the supplier's result and casts it to the requested type.
 * performApplicationOnCreate and warmupServices walk the map in registration order, because
 * ImmutableMap keeps insertion order, and call lifecycle or background hooks on the matching
 * services. Calling getService inside those loops creates a service if it does not exist yet.
 */
package com.evririo.lockscreen.appservices;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.ExecutorsController;
import com.evririo.lockscreen.VibrationManager;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleExtension;
import com.evririo.lockscreen.appservices.lifecycle.AppLifecycleListener;
import com.evririo.lockscreen.appservices.lifecycle.AppService;
import com.evririo.lockscreen.appservices.lifecycle.BackgroundTaskListener;
import com.evririo.lockscreen.proximity.ProximityManager;
import com.evririo.lockscreen.pushmessaging.PushMessagingFactory;
import com.evririo.lockscreen.pushmessaging.PushProvider;
import com.evririo.lockscreen.settings.ShortcutIconCache;
import com.evririo.lockscreen.theme.ThemeManager;
import com.evririo.lockscreen.utils.Logger;
import com.evririo.lockscreen.utils.SingleUseSupplier;
import com.evririo.lockscreen.utils.debug.Span;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Holds all the different services that exist, and allows to initialize them all during app initialization.
 */
public class ServiceManager {
    private static final String TAG = ServiceManager.class.getSimpleName();

    @NonNull
    private final Application application;

    /**
     * Each key's supplier produces an instance of that key's class; registerService's type
     * parameter enforces this. ImmutableMap.Builder.build throws IllegalArgumentException if one
     * class is registered twice.
     */
    private final Map<Class<? extends AppService>, Supplier<? extends AppService>> services;

    public ServiceManager(@NonNull Application application) {
        this.application = application;
        ImmutableMap.Builder<Class<? extends AppService>, Supplier<? extends AppService>> builder = ImmutableMap.builder();

        // Registering only stores the factory. No service is built while this constructor runs.
        registerService(builder, LocationProvider.class, new Supplier<LocationProvider>() {
            @Override
            public LocationProvider get() {
                return new LocationProvider(application);
            }
        });
        registerService(builder, ThemeManager.class, new Supplier<ThemeManager>() {
            @Override
            public ThemeManager get() {
                // The ThemeManager is set up from settings before it is returned, so callers never
                // get an uninitialized instance.
                ThemeManager themeManager = new ThemeManager(application);
                themeManager.initializeFromSettings();
                return themeManager;
            }
        });
        registerService(builder, com.evririo.lockscreen.modules.ModuleManager.class,
                new Supplier<com.evririo.lockscreen.modules.ModuleManager>() {
            @Override
            public com.evririo.lockscreen.modules.ModuleManager get() {
                return new com.evririo.lockscreen.modules.ModuleManager(application);
            }

        });
        registerService(builder, com.evririo.lockscreen.persistency.GsonStore.class,
                new Supplier<com.evririo.lockscreen.persistency.GsonStore>() {
            @Override
            public com.evririo.lockscreen.persistency.GsonStore get() {
                return new com.evririo.lockscreen.persistency.GsonStore(application);
            }
        });
        registerService(builder, com.evririo.lockscreen.utils.suspendMonetization.SuspendMonetizationHandler.class,
                new Supplier<com.evririo.lockscreen.utils.suspendMonetization.SuspendMonetizationHandler>() {
                    @Override
                    public com.evririo.lockscreen.utils.suspendMonetization.SuspendMonetizationHandler get() {
                        return new com.evririo.lockscreen.utils.suspendMonetization.SuspendMonetizationHandler(application);
                    }
                });
        registerService(builder, PartnerStore.class, new Supplier<PartnerStore>() {
            @Override
            public PartnerStore get() {
                return new PartnerStore(application);
            }
        });
        registerService(builder, com.evririo.lockscreen.plugins.external.ExternalPluginManager.class,
                new Supplier<com.evririo.lockscreen.plugins.external.ExternalPluginManager>() {
            @Override
            public com.evririo.lockscreen.plugins.external.ExternalPluginManager get() {
                return com.evririo.lockscreen.plugins.external.ExternalPluginManager.create(application);
            }
        });
        registerService(builder, OsdStatsSettings.class, new Supplier<OsdStatsSettings>() {
            @Override
            public OsdStatsSettings get() {
                return new OsdStatsSettings(application);
            }
        });
        registerService(builder, com.evririo.lockscreen.receivers.ConnectivityStateReceiver.class,
                new Supplier<com.evririo.lockscreen.receivers.ConnectivityStateReceiver>() {
            @Override
            public com.evririo.lockscreen.receivers.ConnectivityStateReceiver get() {
                // The TelephonyManager is looked up only when the connectivity receiver is first
                // requested.
                TelephonyManager telephonyManager = (TelephonyManager) application.
                        getSystemService(Context.TELEPHONY_SERVICE);
                return new com.evririo.lockscreen.receivers.ConnectivityStateReceiver(
                        telephonyManager, application);
            }
        });
        registerService(builder, PushProvider.class, new Supplier<PushProvider>() {
            @Override
            public PushProvider get() {
                return PushMessagingFactory.createPushProvider(application);
            }
        });
        registerService(builder, ShortcutIconCache.class, new Supplier<ShortcutIconCache>() {
            @Override
            public ShortcutIconCache get() {
                return new ShortcutIconCache(application);
            }
        });
        registerService(builder, EventBusHolder.class, new Supplier<EventBusHolder>() {
            @Override
            public EventBusHolder get() {
                return new EventBusHolder();
            }
        });
        registerService(builder, CrashlyticsInitializer.class, new Supplier<CrashlyticsInitializer>() {
            @Override
            public CrashlyticsInitializer get() {
                return new CrashlyticsInitializer(application);
            }
        });
        registerService(builder, ProximityManager.class, new Supplier<ProximityManager>() {
            @Override
            public ProximityManager get() {
                return new ProximityManager(application);
            }
        });
        registerService(builder, com.evririo.lockscreen.statistics.reporting.StatisticsSync.class,
                new Supplier<com.evririo.lockscreen.statistics.reporting.StatisticsSync>() {
            @Override
            public com.evririo.lockscreen.statistics.reporting.StatisticsSync get() {
                return new com.evririo.lockscreen.statistics.reporting.StatisticsSync(application);
            }
        });
        registerService(builder, com.evririo.lockscreen.receivers.PowerJobScheduler.class,
                new Supplier<com.evririo.lockscreen.receivers.PowerJobScheduler>() {
            @Override
            public com.evririo.lockscreen.receivers.PowerJobScheduler get() {
                return new com.evririo.lockscreen.receivers.PowerJobScheduler(application);
            }
        });
        registerService(builder, VibrationManager.class, new Supplier<VibrationManager>() {
            @Override
            public VibrationManager get() {
                return new VibrationManager(application);
            }
        });
        registerService(builder, KeyguardIntentHandler.class, new Supplier<KeyguardIntentHandler>() {
            @Override
            public KeyguardIntentHandler get() {
                return new KeyguardIntentHandler(application);
            }
        });
        registerService(builder, ApplicationStateMonitor.class, new Supplier<ApplicationStateMonitor>() {
            @Override
            public ApplicationStateMonitor get() {
                return new ApplicationStateMonitor();
            }
        });
        services = builder.build();
    }

    /**
     * The shared T ties the class key to its factory's type, which is what lets getService cast
     * the result without failing. The Span wrapper times only the factory call.
     */
    private static <T extends AppService> void registerService(
            @NonNull final ImmutableMap.Builder<Class<? extends AppService>, Supplier<? extends AppService>> builder,
            @NonNull final Class<T> serviceClass, @NonNull final Supplier<T> serviceFactory) {
        builder.put(serviceClass, SingleUseSupplier.of(new Supplier<T>() {
            @Override
            public T get() {
                // For example, PartnerStore produces a span named "PartnerStore.init".
                Span span = Span.forName(TAG, serviceClass.getSimpleName() + ".init");
                T service = serviceFactory.get();
                span.done();
                return service;
            }
        }));
    }

    /**
     * true selects services that implement AppLifecycleListener; false selects those that
     * implement AppLifecycleExtension.
     */
    public void performApplicationOnCreate(boolean onlyForListeners) {
        Class<?> parent = onlyForListeners ?
                AppLifecycleListener.class : AppLifecycleExtension.class;

        for (Class<? extends AppService> serviceClass : services.keySet()) {
            if (parent.isAssignableFrom(serviceClass)) {
                // The cast requires every matched class to also implement AppLifecycleListener.
                // getService creates the service if it has not been made yet.
                AppLifecycleListener listener = (AppLifecycleListener) getService(serviceClass);
                Span span = Span.forName(TAG, serviceClass.getSimpleName() + ".onApplicationCreate");
                listener.onAppCreate(application);
                span.done();
            } else {
                Logger.d(TAG, "performApplicationOnCreate - skipping for : " + serviceClass.getSimpleName());
            }
        }
    }

    @NonNull
    @SuppressWarnings("unchecked")
    public <T extends AppService> T getService(@NonNull Class<T> serviceClass) throws IllegalArgumentException {
        // An unregistered class throws IllegalArgumentException. A factory returning null fails in
        // checkNotNull, and a wrong type fails in cast.
        Supplier<? extends AppService> serviceProvider = services.get(serviceClass);
        if (serviceProvider == null) {
            throw new IllegalArgumentException("requested service doesn't exist: " + serviceClass);
        } else {
            return com.google.common.base.Preconditions.checkNotNull(serviceClass.cast(serviceProvider.get()));
        }
    }

    public void warmupServices() {
        // The whole loop runs as one background task, so services first created here are built off
        // the UI thread, one after another.
        ExecutorsController.INSTANCE.runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                for (Class<? extends AppService> serviceClass : services.keySet()) {
                    // Only services implementing BackgroundTaskListener are fetched, so other
                    // services are not created by the warmup.
                    if (BackgroundTaskListener.class.isAssignableFrom(serviceClass)) {
                        BackgroundTaskListener listener = (BackgroundTaskListener) getService(serviceClass);
                        Span span = Span.forName(TAG, serviceClass.getSimpleName() + ".warmup");
                        listener.runInBackground();
                        span.done();
                    }
                }
            }
        });
    }
}

/*
 * Static wiring for push messaging. It chooses the provider implementation from a settings flag,
 * and it assembles the message processor with its display components, notification manager and
 * statistics reporter. It also builds segmentation parameters from the app's identity, stored
 * segmentation and customization data. Nothing is cached here.
 */
package com.evririo.lockscreen.pushmessaging;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.WorkerThread;
import android.support.v4.app.NotificationManagerCompat;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.pushmessaging.segmentation.SegmentationManager;
import com.evririo.lockscreen.statistics.BannerStatsSink;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.IdentityManager;
import com.evririo.lockscreen.utils.debug.Span;

public class PushMessagingFactory {

    @NonNull
    public static PushProvider createPushProvider(Application application) {
        // The flag is read on each call, so the choice reflects the setting at that moment. When
        // the flag is off, the provider returned ignores every callback.
        if (application.getSettings().flags.oneSignalEnabled.get()) {
            return new OneSignalPushProvider(application);
        } else {
            return new NoOpPushProvider();
        }
    }

    @NonNull
    static PushMessageProcessor createNotificationController(@NonNull Context context) {
        // Builds the processor from display components, which in turn take a
        // NotificationManagerCompat and a GA-backed reporter, all created from the same context.
        return new PushMessageProcessor(createNotificationDisplay(context));
    }

    @NonNull
    private static PushMessageComponents createNotificationDisplay(Context context) {
        return new PushMessageComponents(context, createNotificationManager(context), PushMessagingFactory.createStatisticsReporter(context));
    }

    @NonNull
    private static NotificationManagerCompat createNotificationManager(@NonNull Context context) {
        return NotificationManagerCompat.from(context);
    }

    @NonNull
    @WorkerThread
    static SegmentationParameters buildSegmentationParameters(@NonNull Application application) {
        // The span is closed right after construction, so it times only the parameter build.
        final Span span = Span.getNullSpan();
        final SegmentationParameters parameters = new SegmentationParameters(application, IdentityManager.getInstance(),
                createSegmentationStore(application), CustomizationManager.getInstance(application));
        span.done();
        return parameters;
    }

    @NonNull
    private static SegmentationManager createSegmentationStore(@NonNull Application application) {
        return new SegmentationManager(application);
    }

    @NonNull
    public static PushStatisticsReporter createStatisticsReporter(Context context) {
        final BannerStatsSink statistics = GA.getInstance(context);
        return new GaPushStatisticsReporter(statistics);
    }
}

package com.evririo.lockscreen.customization;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import com.evririo.lockscreen.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * CustomizationService: a sync run schedules the next one (TriggerCustomizationJobService, job 1099)
 * one refresh interval later; a new "envrefresh" from the server reschedules it.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomizationServiceTest {

    private static final int TRIGGER_JOB_ID = 1099;

    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static Application app() {
        return Application.getInstance();
    }

    private static long scheduledInHours() {
        final JobInfo job = shadowOf(app().getSystemService(JobScheduler.class)).getPendingJob(TRIGGER_JOB_ID);
        return Math.round(job.getMinLatencyMillis() / (double) TimeUnit.HOURS.toMillis(1));
    }

    @Test
    public void aSyncSchedulesTheNextOneARefreshIntervalLater() throws Exception {
        CustomizationManager.getInstance(app()).putString(CustomizationConnector.PARAM_SERVER_URL,
                server.url("/config").toString());
        server.enqueue(new MockResponse().setBody("{\"environment\": {}}"));
        final CustomizationService service = Robolectric.buildService(CustomizationService.class).create().get();

        service.onHandleWork(CustomizationService.createIntent(true, false, "test", app()));

        assertEquals(1, server.getRequestCount());
        // config_customization_env_refresh_default_value (24) x time unit (1 h)
        assertEquals(24, scheduledInHours());
    }

    @Test
    public void aNewRefreshIntervalFromTheServerReschedules() {
        final CustomizationService service = Robolectric.buildService(CustomizationService.class).create().get();

        // what CustomizationDelayReceiver sends for "envrefresh" = 6
        service.onHandleWork(new Intent(app(), CustomizationService.class).setAction("reschedule_sync")
                .putExtra("sync_delay", 6L));

        assertEquals(6, scheduledInHours());
    }
}

package com.evririo.lockscreen.statistics.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.evririo.lockscreen.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Statistics events: stored by StatisticsSync, sent by SyncService to the report URL, and
 * deleted once the server took them.
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsSyncTest {

    private final MockWebServer server = new MockWebServer();
    private final Application app = Application.getInstance();
    private StatisticsSync sync;

    @Before
    public void setUp() throws Exception {
        server.start();
        app.getSettings().reporting.reportUrl.set(server.url("/events").toString());
        app.getSettings().reporting.syncEnabled.set(true);
        sync = StatisticsSync.getInstance();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Reports an event as the app does and waits until the cache has written it. */
    private void storeEvent(String name) throws InterruptedException {
        sync.createEvent(app, name).addParam("origin", "test").send();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        long deadline = System.currentTimeMillis() + 10000;
        while (sync.getStoredEvent().getIds().length == 0) {
            if (System.currentTimeMillis() > deadline) {
                fail("event not stored");
            }
            Thread.sleep(50);
        }
    }

    /** Runs the work that StatisticsSync hands to SyncService. */
    private void runSyncService() {
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        service.onHandleWork(new Intent("action_statistics_sync"));
    }

    @Test
    public void scheduleSyncEnqueuesTheSyncJobOnlyWhileReportingIsOn() {
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        app.getSettings().reporting.syncEnabled.set(false);
        sync.scheduleSync(app, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(scheduler.getPendingJob(2020));

        app.getSettings().reporting.syncEnabled.set(true);
        sync.scheduleSync(app, 0);
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = scheduler.getPendingJob(2020);
        assertNotNull(job);
        assertEquals(SyncService.class.getName(), job.getService().getClassName());
    }

    @Test
    public void syncSendsTheStoredEventsAndDeletesThem() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        storeEvent("testEvent");

        runSyncService();

        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull("the batch was sent", request);
        String body = request.getBody().readUtf8();
        assertTrue(body, body.contains("\"event\":\"testEvent\""));
        assertTrue(body, body.contains("\"event\":\"userData\""));
        assertEquals(app.getSettings().reporting.publisherId.get(), request.getHeader("publisherId"));
        assertEquals(0, sync.getStoredEvent().getIds().length);
    }

    @Test
    public void refusedBatchIsKeptForTheNextSync() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        storeEvent("testEvent");

        runSyncService();

        assertNotNull(server.takeRequest(5, TimeUnit.SECONDS));
        assertTrue(sync.getStoredEvent().getIds().length > 0);
    }
}

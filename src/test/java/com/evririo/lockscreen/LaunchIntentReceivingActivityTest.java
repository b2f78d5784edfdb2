package com.evririo.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.evririo.lockscreen.go.R;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A web page configures the app with an evririo-start:// link: the link's URL-encoded server
 * answer is applied as if the configuration server had sent it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchIntentReceivingActivityTest {

    private final Application app = Application.getInstance();

    /** Opens the link as a browser would and runs the service that the activity starts. */
    private LaunchIntentReceivingActivity open(String link) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = app.getPackageManager().resolveActivity(view, 0);
        view.setComponent(new ComponentName(target.activityInfo.packageName, target.activityInfo.name));
        shadowOf(app).clearStartedServices();
        shadowOf(app).clearNextStartedActivities();
        LaunchIntentReceivingActivity activity =
                Robolectric.buildActivity(LaunchIntentReceivingActivity.class, view).setup().get();
        assertTrue(activity.isFinishing());
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            assertEquals(WebBasedConfigurationHandler.class.getName(), service.getComponent().getClassName());
            Robolectric.buildService(WebBasedConfigurationHandler.class, service).create().startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void linkAppliesTheServerAnswer() throws Exception {
        String answer = "{\"environment\":{},\"recommendations\":[{\"type\":\"GeneralSetter\",\"name\":\"partner\","
                + "\"dataType\":\"PARTNER_ID\",\"data\":{\"id\":\"web 7\"}}]}";
        open("evririo-start://" + URLEncoder.encode(answer, "UTF-8"));

        for (int i = 0; i < 100 && !"web 7".equals(app.getAppServices().getPartnerId()); i++) {
            Thread.sleep(100);
        }
        assertEquals("web 7", app.getAppServices().getPartnerId());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void badAnswerIsReportedAndThemeLinkOpensTheLockScreen() throws Exception {
        open("evririo-start://" + URLEncoder.encode("{\"recommendations\":[", "UTF-8"));
        assertEquals(app.getString(R.string.web_based_configuration_error), ShadowToast.getTextOfLatestToast());

        open("evririo-start://" + URLEncoder.encode("{\"themeVersion\":2}", "UTF-8"));
        assertEquals(LockerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serviceRestartedWithoutIntentRuns() {
        // the system restarts the sticky service after killing it with no intent
        Robolectric.buildService(WebBasedConfigurationHandler.class).create().get().onStartCommand(null, 0, 2);
    }
}

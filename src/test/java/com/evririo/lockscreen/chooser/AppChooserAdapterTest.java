package com.evririo.lockscreen.chooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppChooserAdapterTest {

    @Test
    public void rowShowsTheAppsLabelAndIcon() {
        Context context = RuntimeEnvironment.getApplication();
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "com.example.maps";
        app.activityInfo.name = "com.example.maps.Main";
        app.activityInfo.applicationInfo = new ApplicationInfo();
        app.activityInfo.applicationInfo.packageName = "com.example.maps";
        app.nonLocalizedLabel = "Maps";

        AppChooserAdapter adapter = new AppChooserAdapter(context, Collections.singletonList(app));
        View row = adapter.getView(0, null, new FrameLayout(context));

        assertEquals("Maps", ((TextView) row.findViewById(R.id.appName)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.appIcon)).getDrawable());
        assertEquals("a recycled row is reused", row, adapter.getView(0, row, new FrameLayout(context)));
    }
}

package com.evririo.lockscreen.utils.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.evririo.lockscreen.background.BackgroundPickerActivity;
import com.evririo.lockscreen.go.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The permission dialog's result reaches the handler of the requested group through
 * PermissionsActivity and PermissionChecker.callbackFor.
 */
@RunWith(RobolectricTestRunner.class)
public class PermissionsActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Requests the group as a feature does, opens the screen the checker starts and answers it. */
    private PermissionsActivity requestAndAnswer(PermissionsGroup group, int answer) {
        PermissionChecker.getInstance().requestPermissions(PermissionRequestReason.USE_FEATURE, group);
        Intent started = shadowOf(app).getNextStartedActivity();
        PermissionsActivity activity = Robolectric.buildActivity(PermissionsActivity.class, started).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PermissionRequestReason.USE_FEATURE.getCode(), asked.requestCode);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(app).grantPermissions(asked.requestedPermissions);
        }
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, answer);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void deniedTellsTheUserAndGrantedOpensTheFeature() {
        requestAndAnswer(PermissionsGroup.BACKGROUND_PICKER_ACTIVITY, PackageManager.PERMISSION_DENIED);

        String storage = app.getString(R.string.android_m_permission_STORAGE);
        assertEquals(app.getString(R.string.android_m_permission_needed_toast_message, storage),
                ShadowToast.getTextOfLatestToast());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean("IS_NEVER_ASK_AGAIN_" + storage, false));

        requestAndAnswer(PermissionsGroup.BACKGROUND_PICKER_ACTIVITY, PackageManager.PERMISSION_GRANTED);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull("the background picker opens once storage is granted", next);
        assertEquals(BackgroundPickerActivity.class.getName(), next.getComponent().getClassName());
    }
}

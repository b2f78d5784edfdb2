package com.evririo.lockscreen.utils.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionCheckerTest {

    @Test
    public void requestStartsThePermissionsScreenForTheMissingPermissionsOnly() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissionChecker checker = new PermissionChecker(app);

        checker.requestPermissions(PermissionRequestReason.USE_FEATURE, PermissionsGroup.GALLERY);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(PermissionRequestReason.USE_FEATURE.getCode(), started.getIntExtra("extra_reason", -1));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                started.getStringArrayExtra("extra_permissions"));
        assertEquals(PermissionRequestReason.USE_FEATURE,
                PermissionRequestReason.fromCode(started.getIntExtra("extra_reason", -1)));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checker.requestPermissions(PermissionRequestReason.USE_FEATURE, PermissionsGroup.GALLERY);
        assertNull("nothing to ask once the group is granted", shadowOf(app).getNextStartedActivity());
    }
}

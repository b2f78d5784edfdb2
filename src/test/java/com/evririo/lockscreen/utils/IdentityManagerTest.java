package com.evririo.lockscreen.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.CustomizationManager;
import com.evririo.lockscreen.utils.transport.NameValuePair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The identity parameters of every server request: the SUID the server assigned, and without
 * Play Services (no advertising id) the legacy ids, IMEI and MAC, with empty AID and opt-out.
 */
@RunWith(RobolectricTestRunner.class)
public class IdentityManagerTest {

    @Test
    public void transportParamsCarryTheServersSuidAndTheLegacyIds() throws InterruptedException {
        Application app = Application.getInstance();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");

        ((CustomizationManager) CustomizationManager.getInstance(app))
                .updateParams(Collections.singletonMap("suid", "server-suid"));
        shadowOf(Looper.getMainLooper()).idle();
        long deadline = System.currentTimeMillis() + 10000;
        while (!"server-suid".equals(IdentityManager.getInstance().getSuid())) {
            if (System.currentTimeMillis() > deadline) {
                fail("suid not taken from the server");
            }
            Thread.sleep(50);
        }

        Map<String, String> params = new HashMap<>();
        for (NameValuePair pair : IdentityManager.getInstance().getTransportParams()) {
            params.put(pair.getName(), pair.getValue());
            assertFalse(pair.getName(), pair.getValue().startsWith("CT_"));
        }
        assertEquals(params.keySet().toString(), 5, params.size());
        assertEquals("server-suid", params.get("suid"));
        assertEquals("356938035643809", params.get("imei"));
        assertEquals("", params.get("aid"));
        assertEquals("", params.get("oof"));
    }
}

package com.evririo.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store's install referrer: its utm_* parameters are kept in utm_prefs, from the first
 * referrer only.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralReceiverTest {

    private final Application app = Application.getInstance();

    private void install(String referrer) {
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstReferrerIsStored() {
        SharedPreferences utm = app.getSharedPreferences("utm_prefs", Context.MODE_PRIVATE);
        install("utm_source=google%26utm_medium%3Dcpc&utm_term=a%3Db&gclid=x&utm_campaign=spring");
        assertEquals("{referrer_data=utm_source=google%26utm_medium%3Dcpc&utm_term=a%3Db&gclid=x&utm_campaign=spring, "
                + "utm_campaign=spring, utm_medium=cpc, utm_source=google}", new TreeMap<>(utm.getAll()).toString());

        install("utm_source=other");
        assertEquals("google", utm.getString("utm_source", null));
    }
}

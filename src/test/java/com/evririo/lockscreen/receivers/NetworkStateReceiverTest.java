package com.evririo.lockscreen.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.evririo.lockscreen.go.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Connectivity changes: a listener hears about them; without one, losing the network shows the
 * no-network toast.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateReceiverTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void setActiveNetwork(NetworkInfo info) {
        shadowOf(connectivity).setActiveNetworkInfo(info);
    }

    @Test
    public void lostNetworkShowsToastWithoutListener() {
        setActiveNetwork(null);
        new NetworkStateReceiver(context).onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(context.getString(R.string.connection_state_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenerFollowsTheNetwork() {
        final List<String> events = new ArrayList<>();
        NetworkStateReceiver receiver = new NetworkStateReceiver(context, new NetworkStateReceiver.NetworkStateListener() {
            @Override
            public void onNetworkChanged(boolean isConnected, int networkType) {
                events.add(isConnected + ":" + networkType);
            }
        });
        setActiveNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(receiver.isConnected());

        setActiveNetwork(null);
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(receiver.isConnected());
        assertEquals("[true:" + ConnectivityManager.TYPE_WIFI + ", false:0]", events.toString());
        assertEquals(null, ShadowToast.getLatestToast());
    }
}

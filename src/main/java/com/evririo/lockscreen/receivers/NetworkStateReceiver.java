package com.evririo.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.evririo.lockscreen.go.R;

@SuppressWarnings("deprecation")
/**
 * The class keeps and distributes current device networks state
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private Context mContext;
	private boolean connected;
	private NetworkStateListener stateListener;
	private Toast noNetworkToast;

	/**
	 * Listeners interface, notified when the current network state changes
	 */
	public interface NetworkStateListener {

		/**
		 * Invoked when the current network state changes
		 * 
		 * @param isConnected
		 *            <code>true</code> value stands for connected network and any non <code>true</code> value
		 *            stands for disconnect
		 * @param networkType
		 *            type of the current active network as given by {@link ConnectivityManager}. Is 0 in case
		 *            of disconnected network.
		 */
		void onNetworkChanged(boolean isConnected, int networkType);
	}

	/**
	 * Constructs object and initializes fields
	 * 
	 * @param context
	 *            application context
	 */
	public NetworkStateReceiver(Context context) {
		mContext = context;
		init();
	}

	/**
	 * Constructs object, initializes fields and sets state listener
	 * 
	 * @param context
	 *            application context
	 * @param listener
	 *            the state listener instance
	 */
	public NetworkStateReceiver(Context context,
			NetworkStateListener listener) {
		this(context);
		stateListener = listener;
	}

	/**
	 * Creates the toast shown when no network is available
	 */
	private void init() {
		noNetworkToast = Toast.makeText(mContext, R.string.connection_state_no_network, Toast.LENGTH_SHORT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// if no connected active network - return here
		if (networkInfo == null || !networkInfo.isConnected()) {
			connected = false;
			if (stateListener != null) {
				stateListener.onNetworkChanged(false, 0);
			} else {
				showNoNetworkToast();
			}
			return;
		}

		// notify only on Wifi or Mobile networks type
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI
				|| networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			connected = true;
			if (stateListener != null) {
				stateListener.onNetworkChanged(true, networkInfo.getType());
			}
		}
	}

	public void showNoNetworkToast() {
		noNetworkToast.show();
	}

	/**
	 * 
	 * @return <code>true</code> in case of connected network or <code>false</code> in case of disconnected
	 *         network
	 */
	public boolean isConnected() {
		return connected;
	}

	/** Register the BroadcastReceiver */
	public void register() {
		IntentFilter intentFilter = new IntentFilter(
				ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(this, intentFilter);
	}

	/** Unregister the BroadcastReceiver */
	public void unregister() {
		mContext.unregisterReceiver(this);
	}

}

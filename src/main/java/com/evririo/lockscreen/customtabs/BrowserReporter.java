/*
 * Sends one plugin-open analytics event each time a browser URL opens. onUrlOpened asks the
 * supplier for the current plugin, labels the source from the constructor flag, and passes a JSON
 * report from buildReport. The proximity service looked up at construction decides which proximity
 * state is used and whether it is written.
 */
package com.evririo.lockscreen.customtabs;

import android.content.Context;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.proximity.ProximityManager;
import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Supplier;

import org.json.JSONException;
import org.json.JSONObject;

public class BrowserReporter implements UrlOpener.UrlOpenListener {
	private static final String TAG = BrowserReporter.class.getSimpleName();

	private Context mContext;
	private final Supplier<ILockScreenPlugin> pluginProvider;
	private final boolean fromNotification;

	private final ProximityManager proximityManager;


	public BrowserReporter(final Context context, final Supplier<ILockScreenPlugin> pluginProvider, final boolean fromNotification) {
		mContext = context;
		this.pluginProvider = pluginProvider;
		this.fromNotification = fromNotification;

		this.proximityManager = Application.getInstance().getService(ProximityManager.class);
	}

	@Override
	public void onUrlOpened(final String url) {
		// The plugin is fetched at each open rather than stored; if the supplier yields null, no
		// event is sent.
		final ILockScreenPlugin plugin = pluginProvider.get();
		if (plugin != null) {
			if (proximityManager.isEnabled()) {
				ProximityManager.ProximityState proximityState = proximityManager.getProximityState();
				GA.getInstance(mContext).reportPluginOpen(plugin.getPluginId(),
						fromNotification ? "Notification" : "Organic",
						buildReport(url, proximityState),
						"Browser");
			} else {
				GA.getInstance(mContext).reportPluginOpen(plugin.getPluginId(),
						fromNotification ? "Notification" : "Organic",
						buildReport(url, ProximityManager.ProximityState.None),
						"Browser");
			}
		}
	}

	@Override
	public boolean isReportEnabled() {
		return fromNotification;
	}

	/**
	 * Puts the URL under br and, only when the manager is reporting, the state's ordinal under px.
	 * So with proximity disabled but reporting on, px holds the ordinal of None. On a JSON error
	 * the failure is logged and the partly filled object is still returned.
	 */
	private String buildReport(final String url, final ProximityManager.ProximityState proximityState) {
		JSONObject report = new JSONObject();
		try {

			report.put("br", url);

			// add proximity info to report
			if (proximityManager.isReporting()) {
				report.put("px", proximityState.ordinal());
			}

		} catch (JSONException e) {
			Logger.e(TAG, "getReport", e);
		}
		return report.toString();
	}

}

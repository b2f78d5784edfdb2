/*
 * Forwards analytics events from page JavaScript to the GA plugin-action reporter, tagging each
 * event with the plugin id given at construction.
 */
package com.evririo.lockscreen.plugins.webview;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.evririo.lockscreen.statistics.GA;
import com.evririo.lockscreen.utils.KeepClass;

/**
 * 
 * Javascript Bridge for reporting to Analytics
 *
 */
public class JsReportingBridge implements KeepClass {
	private Context mContext;
	private String mPluginId;

	public JsReportingBridge(Context context, String pluginId) {
		// Keeps only the application context, so a bridge left attached to a web view does not
		// hold on to an activity.
		mContext = context.getApplicationContext();
		mPluginId = pluginId;
	}

	@JavascriptInterface
	public void reportEvent(String category, String subcategory, String action,
			String label) {
		final GA ga = GA.getInstance(mContext);
		// The stored plugin id is inserted as the second argument, between the page-supplied
		// category and subcategory.
		ga.pluginActionReporter.reportPluginAction(category, mPluginId, subcategory, action, label);
	}
}

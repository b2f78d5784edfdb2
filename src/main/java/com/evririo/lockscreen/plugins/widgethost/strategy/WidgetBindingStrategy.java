/*
 * Turns "package/class" component names into bound widget pages. For each name,
 * createWidgetContainers looks up the installed provider, allocates an id from the host and asks
 * the AppWidgetManager to bind it. When the id then has provider info, a bound WidgetPageContainer
 * is built; otherwise the system bind activity is launched from the held Activity. The ids and
 * names bound on the spot are kept in two parallel vectors that the getters return. Those getters
 * give null until createWidgetContainers has run with a non-null manager, and each such run
 * replaces both vectors.
 */
package com.evririo.lockscreen.plugins.widgethost.strategy;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;

import com.evririo.lockscreen.plugins.widgethost.AppWidgetHostWrapper;
import com.evririo.lockscreen.plugins.widgethost.container.WidgetPageContainer;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * {@link WidgetStrategy} which binds new widgets and creates {@link WidgetPageContainer} for them
 */
public class WidgetBindingStrategy implements WidgetStrategy {
	private final AppWidgetHostWrapper mAppWidgetHost;
	private final AppWidgetManager mAppWidgetManager;
	private final Activity mActivity;
	/**
	 * Kept in step with mWidgetsIds, entry for entry, holding the input name of each widget that
	 * was bound at once.
	 */
	private Vector<String> mComponentsName;
	private Vector<Integer> mWidgetsIds;
	
	public WidgetBindingStrategy(AppWidgetManager appWidgetManager, AppWidgetHostWrapper appWidgetHost, Activity activity) {
		mAppWidgetManager = appWidgetManager;
		mActivity = activity;
        mAppWidgetHost = appWidgetHost;
	}
	@Override
	public List<WidgetPageContainer> createWidgetContainers(Vector<Integer> dummy,
	        Vector<String> componentsNames) {
		List<WidgetPageContainer> result = new ArrayList<WidgetPageContainer>();
		// A null manager yields an empty list and leaves both vectors as they were.
		if (mAppWidgetManager == null){
			Logger.debug("WdiegtsStrategy", "createWidgetPageContainerFromIds() - AppWidgetManager is null! returning empty list!");
		} else {
			// Only ids and component names that were bound right away are collected here. Ids
			// sent to the bind activity are left out.
			mWidgetsIds = new Vector<Integer>();
			mComponentsName = new Vector<String>();
			// The first parameter is not read, so only the names drive this strategy. Names whose
			// provider is not installed are skipped without a log entry.
			for (String name : componentsNames) {
				AppWidgetProviderInfo providerInfo = findProviderInfo(name);
				// first, bind selected widget
				if (providerInfo != null){
					String widgetClassName = providerInfo.provider.getClassName();
					String widgetPackageName = providerInfo.provider.getPackageName();
					int retWidgetId = bindWidget(providerInfo, widgetClassName, widgetPackageName);
					
					// Success is judged here rather than from bindWidget: non-null info means the
					// allocated id is now tied to a provider.
					AppWidgetProviderInfo allocatedWidgetInfo = mAppWidgetManager.getAppWidgetInfo(retWidgetId);
					if (allocatedWidgetInfo == null) { // we need to call another activity for binding
						sendBindIntent(providerInfo, widgetClassName, widgetPackageName, retWidgetId);
					} else { // widget bound successfully
						Logger.debug("WdiegtsStrategy", "createWidgetPageContainerFromIds() - allocatedWidgetInfo = " + allocatedWidgetInfo);
						mWidgetsIds.add(retWidgetId);
						mComponentsName.add(name);
						WidgetPageContainer ap = createWidgetContainer(retWidgetId, allocatedWidgetInfo);
						Logger.debug("WdiegtsStrategy", "adding to WidgetContainer PAGES: "+ widgetClassName + "," + widgetPackageName);
						result.add(ap);
					} 
				}
			}
		}

		return result;
	}

	
	/**
	 * Title and description both take the provider label, and the container is marked bound
	 * because the id already has provider info.
	 */
	private WidgetPageContainer createWidgetContainer(int widgetId,	AppWidgetProviderInfo allocatedWidgetInfo) {
		WidgetPageContainer ap = new WidgetPageContainer();
		ap.setTitle(allocatedWidgetInfo.label);
		ap.setDescription(allocatedWidgetInfo.label);
		ap.setId(widgetId);
		ap.setProviderInfo(allocatedWidgetInfo);
		ap.setBound(true);
		return ap;
	}
	
	private void sendBindIntent(AppWidgetProviderInfo providerInfo, String widgetClassName, String widgetPackageName, int retWidgetId) {
		Logger.debug(
				"WdiegtsStrategy", "sendBindIntent() - call Binding widget for " + widgetClassName + ","
						+ widgetPackageName);
		// call bind Intent
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_BIND);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, retWidgetId);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_PROVIDER, providerInfo.provider);
		// Request code 1 is fixed and the result goes to that activity's onActivityResult. This id
		// is not added to mWidgetsIds, so it is absent from the getters' vectors.
		mActivity.startActivityForResult(intent, 1);
	}
	
	private AppWidgetProviderInfo findProviderInfo(String providerPath) {
		// Splits e.g. "com.example/com.example.Clock" into package "com.example" and class
		// "com.example.Clock". A name without "/" makes the index 1 access throw
		// ArrayIndexOutOfBoundsException.
		String widgetPackageName = providerPath.split("\\/")[0];
		String widgetClassName = providerPath.split("\\/")[1];
		AppWidgetProviderInfo providerInfo = null;
		// Returns the first installed provider that matches, or null when none does.
		for (AppWidgetProviderInfo appWidgetProviderInfo : mAppWidgetManager.getInstalledProviders()) {
			if (appWidgetProviderInfo.provider == null)
				continue;
			
			if (matchesProvider(widgetPackageName, widgetClassName, appWidgetProviderInfo.provider.getClassName(), appWidgetProviderInfo.provider.getPackageName())){
				providerInfo = appWidgetProviderInfo;
				break;
			}
		}
		return providerInfo;
	}
	
	private boolean matchesProvider(String widgetPackageName,String widgetClassName, String className, String packageName){
		boolean result = false;
		
		// Package and class are both compared ignoring case, and a null on the provider side never
		// matches.
		if (packageName != null && packageName.equalsIgnoreCase(widgetPackageName)){
			if (className != null && className.equalsIgnoreCase(widgetClassName)){
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Bind the chosen widget to an App Widget Id using Android's App Widget Manager
	 * @return the allocated widget id
	 */
	private int bindWidget(AppWidgetProviderInfo providerInfo, String widgetClassName, String widgetPackageName) {
		Logger.debug("WdiegtsStrategy", "bindWidget() - adding widget: "+ widgetClassName + ", " + widgetPackageName);
		// add this widget
		int widgetId = mAppWidgetHost.allocateAppWidgetId();
		boolean allowed = mAppWidgetManager.bindAppWidgetIdIfAllowed(widgetId, providerInfo.provider);
		Logger.debug("WdiegtsStrategy", "bindWidget() - result is: "+ allowed);
		return widgetId;
	}
	@Override
	public Vector<String> getComponentNames() {
		return mComponentsName;
	}
	
	@Override
	public Vector<Integer> getWidgetIds() {
		return mWidgetsIds;
	}
}

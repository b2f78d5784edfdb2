/*
 * Rebuilds pages for widgets that were bound earlier. Each id passed to createWidgetContainers is
 * looked up in the AppWidgetManager and becomes a bound WidgetPageContainer only if it still has
 * provider info. The ids and names given to the constructor are stored as is and returned by the
 * getters, apart from the lists passed to createWidgetContainers.
 */
package com.evririo.lockscreen.plugins.widgethost.strategy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;

import com.evririo.lockscreen.plugins.widgethost.container.WidgetPageContainer;
import com.evririo.lockscreen.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * {@link WidgetStrategy} which creates list of new {@link WidgetPageContainer}
 * for previously bound widgets
 */
public class WidgetRestoreStrategy implements WidgetStrategy {
	private Vector<Integer> mWidgetsIds;
	private Vector<String> mComponentsName;
	private final AppWidgetManager mAppWidgetManager;
	
	public WidgetRestoreStrategy(AppWidgetManager appWidgetManager, Vector<Integer> widgetsIds, Vector<String> componentsNames) {
		mAppWidgetManager = appWidgetManager;
		mWidgetsIds = widgetsIds;
		mComponentsName = componentsNames;
	}
	@Override
	public List<WidgetPageContainer> createWidgetContainers(Vector<Integer> packagesIds,
			Vector<String> componentsNames) {
		List<WidgetPageContainer> result = new ArrayList<WidgetPageContainer>();
		if (mAppWidgetManager == null){
			Logger.debug("WdiegtsStrategy", "createWidgetPageContainerFromIds() - AppWidgetManager is null! returning empty list!");
		} else {
			// Iterates the passed ids, not mWidgetsIds, and componentsNames is not read. Ids with
			// no provider info are dropped, so the result can be shorter than the input; a null
			// manager gives an empty list.
			for (Integer widgetId : packagesIds) {
				AppWidgetProviderInfo allocatedWidgetInfo = mAppWidgetManager.getAppWidgetInfo(widgetId);
				if (allocatedWidgetInfo != null){
					WidgetPageContainer ap = new WidgetPageContainer();
					ap.setTitle(allocatedWidgetInfo.label);
					ap.setDescription(allocatedWidgetInfo.label);
					ap.setId(widgetId);
					ap.setProviderInfo(allocatedWidgetInfo);
					ap.setBound(true);
					result.add(ap);
				}
			}
		}
		return result;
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

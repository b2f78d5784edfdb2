package com.evririo.lockscreen.plugins.widgethost.strategy;

import com.evririo.lockscreen.plugins.widgethost.container.WidgetPageContainer;

import java.util.List;
import java.util.Vector;

/**
 * Strategy for creating widget pages, which behavior differs depending on strategy implementation
 */
public interface WidgetStrategy {
	/**
	 * Creates list of {@link WidgetPageContainer} from widget ids or component names
	 * @param packagesIds ids of already bound widgets
	 * @param componentsNames component names formatted [packageName]/[className]
	 * @return list of {@link WidgetPageContainer}
	 */
	List<WidgetPageContainer> createWidgetContainers(Vector<Integer> packagesIds, Vector<String> componentsNames);
	/**
	 * Both getters may return null, for example in the binding strategy before
	 * createWidgetContainers has run.
	 */
	Vector<String> getComponentNames();
	/**
	 * Ids of the widgets this strategy holds, kept alongside the component names.
	 */
	Vector<Integer> getWidgetIds();
}

/*
 * Holds the lock-screen plugins that settings mark as enabled and ties change notification to the
 * surface view. Each notification first runs the inherited listeners, then invalidates the surface
 * so it redraws. onResume refreshes every plugin's state before notifying, and getPlugins hands
 * out a snapshot of the list.
 */
package com.evririo.lockscreen.ui.adapter;

import android.app.Activity;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.settings.PluginSettings;
import com.evririo.lockscreen.surface.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public final class PluginListAdapter extends ObservableAdapter {

	private final List<ILockScreenPlugin> plugins = new ArrayList<ILockScreenPlugin>();
	private final SurfaceView surfaceView;
	@Deprecated
	private final LockerActivity.PluginViewType viewType = LockerActivity.PluginViewType.Carousel;

	public PluginListAdapter(final SurfaceView surfaceView) {
		this.surfaceView = surfaceView;
	}

	/**
	 * Null is ignored. The plugin's enabled flag is set from settings either way, but only enabled
	 * plugins are kept; adding the same plugin twice stores it twice.
	 */
	public void addPlugin(ILockScreenPlugin plugin) {
		if (plugin != null) {
			final boolean isEnabledAsPerSettings = PluginSettings.isPluginEnabled(Application.getInstance(), plugin);
			plugin.setEnabled(isEnabledAsPerSettings);
			if (isEnabledAsPerSettings) {
				plugins.add(plugin);
			}
		}
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		surfaceView.invalidateView();
	}

	public void onResume(final Activity activity){
		// States are refreshed before notifying, so listeners and the redraw see current plugin
		// state.
		for (final ILockScreenPlugin plugin : plugins) {
			plugin.updatePluginState();
		}
		notifyDataSetChanged();
	}

	public List<ILockScreenPlugin> getPlugins() {
		// A copy, so callers cannot add to or remove from the adapter's own list.
		return new ArrayList<ILockScreenPlugin>(plugins);
	}
}

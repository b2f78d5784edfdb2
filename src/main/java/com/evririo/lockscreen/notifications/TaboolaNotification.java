/*
 * Fetches one recommendation for a placement and shows it as a lock-screen notification.
 * onPriorityUpdated sends a request to RecommendationsManager. Its callback keeps the first item
 * of the named placement and passes it, wrapped in TaboolaItem, to loadIcon; otherwise it reports
 * a failure. The kept item is later used by refresh, by restoreFromBundle and by onOpenWithPlugin,
 * which hands it to a TaboolaReader. onPriorityMissing clears the item, so after that those
 * methods see null.
 */
package com.evririo.lockscreen.notifications;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.view.View;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.notifications.ui.TemplateBuilder;
import com.evririo.lockscreen.plugins.ILockScreenPlugin;
import com.evririo.lockscreen.plugins.taboola.TaboolaPlugin;
import com.evririo.lockscreen.plugins.taboola.TaboolaReader;
import com.evririo.lockscreen.utils.Logger;
import com.cyratra.android.api.PlacementRequest;
import com.cyratra.android.api.RecommendationItem;
import com.cyratra.android.api.RecommendationsCallback;
import com.cyratra.android.api.RecommendationsManager;
import com.cyratra.android.api.RecommendationsRequest;
import com.cyratra.android.api.RecommendationsResponse;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

public class TaboolaNotification extends AbsNotification {

	private static final String TAG = TaboolaNotification.class.getSimpleName();
	/**
	 * Shared by all instances and created by the first constructor call. TaboolaItem.getIconUrl
	 * reads it, so a TaboolaItem can only parse thumbnails after at least one TaboolaNotification
	 * has been constructed.
	 */
	private static Gson gson = null;
	/**
	 * Holds the last fetched recommendation. It is null until the first successful response and
	 * again after onPriorityMissing.
	 */
	private RecommendationItem taboolaItem;
	private NotificationDAO dataSource;

	TaboolaNotification(Context context, NotificationDAO dao,
			NotificationController controller) {
		super(context, dao, controller);
		dataSource = dao;
		if (gson == null) {
			gson = new Gson();
		}
	}

	@Override
	public void onPriorityUpdated() {
		final String placementName = TaboolaPlugin.getPlacementName();
		final PlacementRequest placementRequest = new PlacementRequest(
				placementName, 1);
		final RecommendationsRequest request = new RecommendationsRequest(
				TaboolaPlugin.getRequestUrl(dao.sourceParam), "text");
		request.addPlacement(placementRequest);

		RecommendationsManager.getInstance().fetchRecommendations(request,
				new RecommendationsCallback() {

					@Override
					public void onResponse(RecommendationsResponse response) {
						// Only index 0 of the placement's items is used. markVisible is called
						// after loadIcon has been handed the wrapped item.
						if (hasItems(response, placementName)) {
							taboolaItem = response.getPlacements()
									.get(placementName).getItems().get(0);
							loadIcon(new TaboolaItem(taboolaItem), true);
							taboolaItem.markVisible();
						} else {
							onLoadFailed(new Exception(
									"Server returned empty response"));
						}
					}

					@Override
					public void onFailure(Throwable error) {
						// Only the message is carried over, so the original throwable's type and
						// stack trace do not reach onLoadFailed.
						onLoadFailed(new Exception(error.getMessage()));
					}
				});

	}

	private boolean hasItems(RecommendationsResponse response,
			String placementName) {
		// True only for a non-null response whose placement map is not empty and whose entry for
		// placementName has at least one item.
		return response != null
				&& !response.getPlacements().isEmpty()
				&& !response.getPlacements().get(placementName).getItems()
						.isEmpty();
	}

	@Override
	protected void onOpenWithPlugin(@NonNull ILockScreenPlugin plugin) {
		// Any plugin that is not a TaboolaPlugin is ignored, and nothing is opened for it.
		if (plugin instanceof TaboolaPlugin) {
			final LockerActivity activity = LockerActivity.getCurrentActivity();
			final TaboolaPlugin taboolaPlugin = (TaboolaPlugin) plugin;
			TaboolaReader reader = new TaboolaReader(activity, taboolaPlugin,
					dataSource.sourceParam, taboolaItem);
			taboolaPlugin.loadNotification(reader);
		}
	}

	@Override
	protected void openInInterstitial(ILockScreenPlugin plugin) {
		super.openInInterstitial(plugin);
	}

	@Override
	protected void openWithoutPlugin() {
		// not implemented
	}

	@Override
	@CallSuper
	public void saveState(Bundle bundle) {
		super.saveState(bundle);
	}

	@Override
	protected void onPriorityMissing() {
		taboolaItem = null;
	}

	@Override
	protected boolean restoreFromBundle(Bundle bundle) {
		// The bundle is not read, because saveState stores nothing of its own. Restoring succeeds
		// only while the item from an earlier fetch is still held in memory.
		return taboolaItem != null;
	}

	@Override
	public void refresh() {
		if (taboolaItem != null) {
			// Passes false, where a fresh fetch passes true, and wraps the same stored item again.
			loadIcon(new TaboolaItem(taboolaItem), false);
		}
	}

	/**
	 * Adapts a RecommendationItem to NotificationContent by reading the "name", "description",
	 * "thumbnail" and "branding" entries of its tracking parameters.
	 */
	public static class TaboolaItem implements NotificationContent {

		RecommendationItem item;
		private final Map<String, String> itemData;

		public TaboolaItem(RecommendationItem recommendationItem) {
			item = recommendationItem;
			itemData = recommendationItem.getTrackingParams();
		}

		@Override
		public String getTitle() {
			return itemData.get("name");
		}

		@Override
		public String getDescription() {
			return itemData.get("description");
		}

		@Override
		public String getIconUrl() {
			// Expects "thumbnail" to hold a JSON array of objects with a url field. For example,
			// [{"url":"a.png"},{"url":"b.png"}] gives "a.png". A missing entry, an empty array or
			// malformed JSON each give "", and malformed JSON is also logged.
			String iconUrl = "";
			try {
				final List<ThumbnailInfo> fromJson = gson.fromJson(
						itemData.get("thumbnail"),
						new TypeToken<List<ThumbnailInfo>>() {
						}.getType());
				if (fromJson != null && !fromJson.isEmpty()) {
					iconUrl = fromJson.get(0).url;
				}
			} catch (JsonSyntaxException ex) {
				Logger.e(TAG, "getIconUrl", ex);
			}
			return iconUrl;
		}

		public String getBranding() {
			return itemData.get("branding");
		}

		@Override
		public View bindAndCreateView(TemplateBuilder builder) {
			return builder.createContentView(this);
		}

	}

	/**
	 * Gson target for one thumbnail entry; only url is read.
	 */
	private class ThumbnailInfo {
		public String url;
	}
}

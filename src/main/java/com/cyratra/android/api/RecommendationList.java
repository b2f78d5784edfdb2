/*
 * Holds one placement's list of items, with id and items filled by Gson, plus a name and owning
 * request set afterwards. Items call reportView when one of their views is attached and
 * reportVisible when one becomes visible. Each flag makes the matching RecommendationsManager
 * notification fire once per list, however many items report.
 */
package com.cyratra.android.api;

import java.util.ArrayList;
import java.util.List;

public class RecommendationList {
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("id")
    private String id;
    @com.google.gson.annotations.Expose
    @com.google.gson.annotations.SerializedName("list")
    private List<RecommendationItem> items = new ArrayList<>();

    /**
     * Set once and never cleared, so a list reports availability and visibility at most once each.
     */
    private boolean viewReported = false;
    private boolean visibleReported = false;
    private String mName;
    private RecommendationsRequest request;

    /**
     * @return 返回为该推荐位可用的推荐项列表
     */
    public List<RecommendationItem> getItems() {
        return items;
    }

    /**
     * 触发推荐内容的预取
     */
    public void prefetchThumbnails() {
        for (RecommendationItem item : items) {
            item.prefetchThumbnail();
        }
    }

    void reportView() {
        if (!viewReported) {
            viewReported = true;
            RecommendationsManager.getInstance().notifyPlacementAvailable(id);
        }
    }

    void reportVisible() {
        if (!visibleReported) {
            visibleReported = true;
            RecommendationsManager.getInstance().notifyPlacementVisible(id);
        }
    }

    String getName() {
        return mName;
    }

    void setName(String mName) {
        this.mName = mName;
    }

    String getId() {
        return id;
    }

    /**
     * Items read this to find the thumbnail size, so it must be set before thumbnail views are
     * built.
     */
    RecommendationsRequest getRequest() {
        return request;
    }

    void setRequest(RecommendationsRequest request) {
        this.request = request;
    }

}

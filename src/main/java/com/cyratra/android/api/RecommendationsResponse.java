/*
 * Carries a response id and a map of RecommendationList objects keyed by string, both set by
 * package code and read by callers through getPlacements.
 */
package com.cyratra.android.api;

import java.util.HashMap;
import java.util.Map;

public class RecommendationsResponse {

    private String responseId;
    private Map<String, RecommendationList> placements = new HashMap<>();

    /**
     * 获取推荐请求后响应的推荐位列表
     *
     * @return 返回该次请求的所有推荐位
     */
    public Map<String, RecommendationList> getPlacements() {
        return placements;
    }

    void setPlacements(Map<String, RecommendationList> placements) {
        this.placements = placements;
    }

    String getResponseId() {
        return responseId;
    }

    void setResponseId(String responseId) {
        this.responseId = responseId;
    }
}

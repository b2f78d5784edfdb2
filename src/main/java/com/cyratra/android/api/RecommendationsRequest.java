/*
 * Collects the shared request parameters and a set of placements, then merges them into a flat
 * string map for sending. Public setters cover the source fields, while package-private ones fill
 * device, session, app and ad keys. addPlacement numbers each placement by its position and
 * rejects a second placement with the same name. cloneForPlacement builds a one-placement request
 * that shares this request's parameter map and PlacementRequest object.
 */
package com.cyratra.android.api;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class RecommendationsRequest {
    private static final String TAG = RecommendationsRequest.class.getSimpleName();

    private Map<String, String> params;
    /**
     * Keyed by placement name, which addPlacement keeps unique.
     */
    private Map<String, PlacementRequest> placementRequests;

    private RecommendationsRequest() {
        placementRequests = new HashMap<>();
        params = new HashMap<>();
    }

    /**
     * 构造推荐请求对象
     *
     * @param sourceUrl  请求源的url
     * @param sourceType 请求源的类型
     */
    public RecommendationsRequest(String sourceUrl, String sourceType) {
        this();
        setSourceUrl(sourceUrl);
        setSourceType(sourceType);
    }

    /**
     * 添加推荐的位置的配置
     *
     * @param placementRequest 推荐位配置对象
     * @return 配置后的推荐请求对象
     */
    public RecommendationsRequest addPlacement(PlacementRequest placementRequest) {
        if (placementRequests.containsKey(placementRequest.getName())) {
            throw new IllegalArgumentException("TBPlacementRequest with the same placementName already exists in this TBRecommendationsRequest");
        }
        // Ids run 1, 2, 3 in order of addition, so each placement's parameter keys get their own
        // prefix. Id 0 stays reserved for "not added".
        placementRequest.setId(placementRequests.size() + 1);
        placementRequests.put(placementRequest.getName(), placementRequest);
        return this;
    }

    /**
     * 设置请求源的类型
     * @param value 请求源类型
     * @return 设置后的TBRecommendationsRequest
     */
    public RecommendationsRequest setSourceType(String value) {
        params.put("source.type", value);
        return this;
    }

    /**
     * 说明推荐内容时从哪里开始请求的
     * @param sourceUrl  请求的url
     * @return 设置后的TBRecommendationsRequest
     */
    public RecommendationsRequest setSourceUrl(String sourceUrl) {
        // The source id is derived from the URL path, and the full URL is stored as well.
        setSourceId(extractPath(sourceUrl));
        putSourceUrl(sourceUrl);
        return this;
    }

    /**
     * 为特定url获取的推荐内容
     *
     * @param value 请求唯一标识
     * @return 设置后的TBRecommendationsRequest
     */
    public RecommendationsRequest setSourceId(String value) {
        params.put("source.id", value);
        return this;
    }

    RecommendationsRequest setDeviceId(String value) {
        params.put("device.id", value);
        return this;
    }

    RecommendationsRequest setViewId(String value) {
        params.put("view.id", value);
        return this;
    }

    RecommendationsRequest setUserSession(String value) {
        params.put("user.session", value);
        return this;
    }

    RecommendationsRequest setAppType(String value) {
        params.put("app.type", value);
        return this;
    }

    RecommendationsRequest setApiKey(String value) {
        params.put("app.apikey", value);
        return this;
    }

    RecommendationsRequest setAppName(String value) {
        params.put("app.name", value);
        return this;
    }

    RecommendationsRequest setAd(String value) {
        params.put("ad", value);
        return this;
    }

    Map<String, PlacementRequest> getPlacements() {
        return placementRequests;
    }

    private RecommendationsRequest putSourceUrl(String value) {
        params.put("source.url", value);
        return this;
    }

    private RecommendationsRequest setParams(Map<String, String> params) {
        this.params = params;
        return this;
    }

    Map<String, String> toParamsMap() {
        // Copies the shared parameters first so that adding the placement keys does not change
        // this request's own map.
        Map<String, String> paramsMap = new HashMap<>(params);
        for (Map.Entry<String, PlacementRequest> entry : placementRequests.entrySet()) {
            paramsMap.putAll(entry.getValue().toParamsMap());
        }
        return paramsMap;
    }

    RecommendationsRequest cloneForPlacement(String placementName) {
        RecommendationsRequest request = new RecommendationsRequest();
        // The clone uses the same map object, so setters called on the clone also write into this
        // request's parameters.
        request.setParams(params);
        PlacementRequest placementRequest = placementRequests.get(placementName);
        if (placementRequest == null) {
            // An unknown name falls back to the first placement in iteration order; with no
            // placements at all, next() throws NoSuchElementException.
            placementRequest = placementRequests.values().iterator().next();
        }
        // The same PlacementRequest object is reused. Its duplicate count grows on every clone,
        // and addPlacement on the new request sets its id to 1, which is also what the original
        // request sees.
        placementRequest.incrementDuplicate();
        request.addPlacement(placementRequest);
        return request;
    }

    private String extractPath(String url) {
        // For a URL whose authority is followed by "/news/1", this gives "/news/1". When nothing
        // follows the authority the empty rest becomes "/". indexOf finds the first occurrence of
        // the authority text.
        String authority = Uri.parse(url).getAuthority();
        int beginIndex = url.indexOf(authority);
        //reduce URL to the part after the authority
        url = url.substring(beginIndex + authority.length());
        return url.isEmpty() ? "/" : url;
    }
}

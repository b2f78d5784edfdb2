/*
 * Declares the Retrofit endpoints, relative to the client's base URL, that fetch recommendations
 * and send availability, visibility and click notifications, each taking its query parameters from
 * a string map.
 */
package com.cyratra.android.api;

import java.util.Map;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.QueryMap;

interface RecommendationService {

    @GET("recommendations.multiple-get")
    Call<RecommendationsResponse> getRecommendations(@QueryMap Map<String, String> queryParams);

    /**
     * The notify endpoints return Call<Void>, so only success or failure of each call is seen,
     * never a body.
     */
    @GET("recommendations.notify-available")
    Call<Void> notifyAvailable(@QueryMap Map<String, String> queryParams);

    @GET("recommendations.notify-visible")
    Call<Void> notifyVisible(@QueryMap Map<String, String> queryParams);

    @GET("recommendations.notify-click")
    Call<Void> notifyClick(@QueryMap Map<String, String> queryParams);
}

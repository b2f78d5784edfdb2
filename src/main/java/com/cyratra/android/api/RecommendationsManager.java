package com.cyratra.android.api;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.cyratra.android.utils.DeviceUtils;
import com.cyratra.android.utils.IntentUtils;
import com.cyratra.android.utils.Logger;
import com.cyratra.android.utils.PublisherIdStore;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Process-wide singleton. init must run before any fetch or notify call, because those use the
 * context, apiKey and service it sets.
 */
public class RecommendationsManager {

    static final String TAG = RecommendationsManager.class.getSimpleName();

    private static final RecommendationsManager INSTANCE = new RecommendationsManager();

    private Context mApplicationContext;
    private String apiKey;
    private RecommendationService service;
    private int requestTimeout = 300;
    @Nullable
    private String cachedId = null;
    /**
     * The single-slot array also serves as the lock. sessionTimestamp is only read and written
     * while holding it.
     */
    private final String[] sessionHolder = new String[1];
    private long sessionTimestamp = 0;
    private Drawable placeholder;
    private ItemClickListener itemClickListener;
    private PlacementEvents.PlacementListener placementListener;
    private boolean nonOrganicClickOverride = false;
    private boolean rawDataEnabled = false;
    /**
     * new Handler() binds to the Looper of the thread that loads this class, so that thread needs
     * a Looper.
     */
    private Handler handler = new Handler();
    /**
     * Keyed by the req_id sent with each request, so the response callback can find the request
     * that produced it.
     */
    private Map<String, RecommendationsRequest> pendingRequests = new HashMap<>();


    private RecommendationsManager() {
        // intentionally empty
    }

    public static RecommendationsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps only the application context, so a passed Activity is not held by the singleton.
     */
    public RecommendationsManager init(Context context, String baseUrl, String apiKey) {
        mApplicationContext = context.getApplicationContext();
        this.apiKey = apiKey;
        service = RetrofitClient.createService(baseUrl);
        // The publisher id store is only initialized while no id has been resolved in this
        // process.
        if (cachedId == null) {
            PublisherIdStore.initialize(context);
        }
        return this;
    }

    /**
     * Fetch Taboola recommendations.
     *
     * @param request               Contains information about partner, publisher page, etc.
     * @param recommendationsCallback called with RecommendationsResponse or Throwable
     */
    public void fetchRecommendations(RecommendationsRequest request, RecommendationsCallback recommendationsCallback) {
        // Set user session value.
        request.setUserSession(getSessionId());
        // Set apiKey (This is taken from args during init SDK).
        request.setAppType("mobile");
        // The device id is added later, once the publisher id is resolved.
        request.setApiKey(apiKey);
        request.setAppName(mApplicationContext.getPackageName());
        request.setViewId(String.valueOf(System.currentTimeMillis()));
        request.setAd(DeviceUtils.getUserAgent(mApplicationContext, null, "Taboola Android SDK - API"));
        resolvePublisherIdAndFetch(request, recommendationsCallback);
    }

    /**
     * Fetch Taboola recommendations with arbitrary number of items.
     *
     * @param recommendationList        Contains information about partner, publisher page, etc.
     * @param requestedNumberOfItems    The number of items to be fetched in the created request.
     * @param recommendationsCallback   called with RecommendationsResponse or Throwable
     */
    public void fetchRecommendationsWithCount(RecommendationList recommendationList, int requestedNumberOfItems, RecommendationsCallback recommendationsCallback) {
        // Reuses the request stored on the list and sends it directly, without resolving the
        // publisher id again.
        RecommendationsRequest request = recommendationList.getRequest();
        // Set user session value.
        request.setUserSession(getSessionId());
        // Set the requested number of items for the request if the requested number is greater than 0.
        if(requestedNumberOfItems > 0){
            // Only the first placement gets the count. With no placements, next() throws
            // NoSuchElementException.
            PlacementRequest placementRequest = request.getPlacements().values().iterator().next();
            placementRequest.setRecCount(requestedNumberOfItems);
        }
        sendRequest(request, recommendationsCallback);
    }

    /**
     * Use if you want to customize recommendation click actions.
     * Selecting to override the default action of the item, enables you to decide whether to perform a custom action or continue with the default one by the SDK.
     * Enable non organic click override by setting "allowNonOrganicClickOverride" to true.
     *
     * @param listener {@link ItemClickListener}
     * @return same instance of RecommendationsManager
     */
    public RecommendationsManager setItemClickListener(ItemClickListener listener) {
        this.itemClickListener = listener;
        return this;
    }

    /**
     * Use if you want to customize placeholder drawable for awaiting mode
     *
     * @param placeholder {@link android.graphics.drawable.Drawable}
     * @return same instance of RecommendationsManager
     */
    public RecommendationsManager setPlaceholder(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    /** Setup this SDK according to given config.
     * override default click actions for non organic items if determined via config
     * and turn on or off raw data response
     * @param config to apply
     */
    public void applyConfig(Map<String, String> config) {
        // Allow clients to override the default action for non organic items.
        nonOrganicClickOverride = Boolean.parseBoolean(config.get("allowNonOrganicClickOverride"));
        // Turn raw data response on or off.
        rawDataEnabled = Boolean.parseBoolean(config.get("enabledRawDataResponse"));
    }

    Drawable getPlaceholder() {
        return placeholder;
    }

    /**
     * The listener is called first. The server notification is fire-and-forget, and a failure is
     * only logged.
     */
    void notifyPlacementAvailable(String responseId) {
        if (placementListener != null) {
            placementListener.onPlacementAvailable();
        }
        Map<String, String> params = new HashMap<>();
        params.put("response.id", responseId);
        params.put("response.session", getSessionId());
        params.put("app.type", "mobile");
        params.put("app.apikey", apiKey);
        service.notifyAvailable(params).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Logger.debug(TAG, "onPlacementAvailable notification successfully sent");
                } else {
                    Logger.error(TAG, "onPlacementAvailable notification failed " + response.message());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Logger.error(TAG, "onPlacementAvailable notification failed " + t.getMessage());
            }
        });
    }

    /**
     * Same flow as notifyPlacementAvailable, but for the visible event.
     */
    void notifyPlacementVisible(String responseId) {
        if (placementListener != null) {
            placementListener.onPlacementVisible();
        }
        Map<String, String> params = new HashMap<>();
        params.put("response.id", responseId);
        params.put("response.session", getSessionId());
        params.put("app.type", "mobile");
        params.put("app.apikey", apiKey);
        service.notifyVisible(params).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Logger.debug(TAG, "onPlacementVisible notification successfully sent");
                } else {
                    Logger.error(TAG, "onPlacementVisible notification failed " + response.message());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Logger.error(TAG, "onPlacementVisible notification failed " + t.getMessage());
            }
        });
    }

    /**
     * If the listener returns true or is not set, the URL opens. If it returns false, the click
     * event is sent instead of opening, but only for organic items or when nonOrganicClickOverride
     * is on.
     */
    void handleItemClick(Context context, String placementName, String responseId, String itemId, String clickUrl, boolean isOrganicItem, String itemType) {
        boolean shouldExecuteDefaultAction = true;
        // Call item click listener if set by client
        if (itemClickListener != null) {
            shouldExecuteDefaultAction = itemClickListener.onItemClick(placementName, itemId, clickUrl, isOrganicItem);
        }

        if (shouldExecuteDefaultAction) {
            // Execute the default action of an item by opening the click url
            IntentUtils.openUrl(context, clickUrl);
        } else if (isOrganicItem || nonOrganicClickOverride) {
            // Send a click item event to Taboola.
            notifyItemClick(responseId, itemType, itemId);
        } else {
            // Can only override default click action for organic items. Perform default click action
            Logger.debug(TAG, "onItemClick: Performing default click action even though click handler returned “false”." +
                    "Can only override default click action for organic items");
            IntentUtils.openUrl(context, clickUrl);
        }
    }

    int getRequestTimeout() {
        return requestTimeout;
    }

    Handler getHandler() {
        return handler;
    }

    boolean getRawDataEnabled() {
        return rawDataEnabled;
    }

    Context getApplicationContext() {
        return mApplicationContext;
    }

    private void notifyItemClick(String responseId, String itemType, String itemId) {
        Map<String, String> params = new HashMap<>();
        params.put("response.id", responseId);
        params.put("response.session", getSessionId());
        params.put("app.type", "mobile");
        params.put("app.apikey", apiKey);
        params.put("item.type", itemType);
        params.put("item.id", itemId);
        service.notifyClick(params).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.isSuccessful()) {
                    Logger.debug(TAG, "onItemClick notification successfully sent");
                } else {
                    Logger.error(TAG, "onItemClick notification failed " + response.message());
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Logger.error(TAG, "onItemClick notification failed " + t.getMessage());
            }
        });
    }

    private void resolvePublisherIdAndFetch(final RecommendationsRequest request, final RecommendationsCallback recommendationsCallback) {
        // cachedId has three states. null means not yet resolved. Empty means resolved but
        // unavailable, so no device id is sent. Non-empty is used as the device id.
        if (cachedId == null) {
            String publisherId = PublisherIdStore.getPublisherId(mApplicationContext);

            if (publisherId != null) {
                cachedId = publisherId;
                request.setDeviceId(cachedId);
                sendRequest(request, recommendationsCallback);
                return;
            }

            // publisherId is still null, fetch it
            PublisherIdStore.fetch(mApplicationContext, new PublisherIdStore.PublisherIdCallback() {
                @Override
                public void onPublisherIdReceived(String publisherId) {
                    cachedId = publisherId;
                    request.setDeviceId(cachedId);
                    sendRequest(request, recommendationsCallback);
                }

                @Override
                public void onPublisherIdUnavailable() {
                    // Caching the empty value stops later fetches from asking the store again.
                    cachedId = "";
                    sendRequest(request, recommendationsCallback);
                }
            });
        } else {
            if (cachedId.isEmpty()) {
                sendRequest(request, recommendationsCallback);
            } else if (!cachedId.isEmpty()) {
                request.setDeviceId(cachedId);
                sendRequest(request, recommendationsCallback);

            }
        }
    }

    /**
     * Every request gets a random UUID as req_id, which is the key into pendingRequests.
     */
    private void sendRequest(final RecommendationsRequest request, final RecommendationsCallback recommendationsCallback) {
        // Generate a unique request id, and use it to extract the original request object when needed
        final String requestId = UUID.randomUUID().toString();
        pendingRequests.put(requestId, request);
        Map<String, String> params = request.toParamsMap();
        params.put("req_id", requestId);

        Callback<RecommendationsResponse> responseCallback = new Callback<RecommendationsResponse>() {
            @Override
            public void onResponse(Call<RecommendationsResponse> call, Response<RecommendationsResponse> response) {
                Logger.debug(TAG, "request URL : " + call.request().url());
                if (response.isSuccessful()) {
                    try {
                        // The id is read back from the sent URL. If the body or the stored request
                        // is missing, the exception is caught and reported through onFailure.
                        String url = call.request().url().queryParameter("req_id");
                        RecommendationsRequest originalRequest = pendingRequests.get(url);
                        pendingRequests.remove(url);
                        RecommendationsResponse recommendationsResponse = response.body();
                        for (Map.Entry<String, RecommendationList> placementRecommendationListEntry : recommendationsResponse.getPlacements().entrySet()) {
                            RecommendationList recommendationList = placementRecommendationListEntry.getValue();
                            // Each placement gets its own clone of the request, so
                            // fetchRecommendationsWithCount can later re-send it for that
                            // placement only.
                            recommendationList.setRequest(originalRequest.cloneForPlacement(placementRecommendationListEntry.getKey()));
                            recommendationList.setName(placementRecommendationListEntry.getKey());
                        }
                        // The response id becomes the session id for later calls, and the one-hour
                        // window starts again.
                        setSessionId(recommendationsResponse.getResponseId());
                        recommendationsCallback.onResponse(recommendationsResponse);
                    } catch (Exception e) {
                        recommendationsCallback.onFailure(new Throwable(e.getMessage()));
                    }

                } else {
                    pendingRequests.remove(requestId);
                    recommendationsCallback.onFailure(new Throwable(response.message()));
                }
            }

            @Override
            public void onFailure(Call<RecommendationsResponse> call, Throwable t) {
                pendingRequests.remove(requestId);
                recommendationsCallback.onFailure(t);
            }
        };
        service.getRecommendations(params).enqueue(responseCallback);
    }

    /**
     * Returns "init" unless a session id was stored within the last 3600 * 1000 = 3,600,000 ms,
     * which is one hour.
     */
    private String getSessionId() {
        String sessionId = "init";
        synchronized (sessionHolder) {
            if (sessionHolder[0] != null && System.currentTimeMillis() <= sessionTimestamp + 3600 * 1000) {
                sessionId = sessionHolder[0];
            }
        }
        return sessionId;
    }

    private void setSessionId(String responseId) {
        synchronized (sessionHolder) {
            sessionHolder[0] = responseId;
            sessionTimestamp = System.currentTimeMillis();
        }
    }
}

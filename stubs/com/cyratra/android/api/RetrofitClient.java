/*
 * Stand-in for the recommendation SDK's Retrofit set-up (not in the tree, no registry serves it): the
 * service for the recommendation API at the base URL, with the JSON reading that links each item to its
 * placement. A response is {"id": ..., "placements": [{"name": ..., "id": ..., "list": [item...]}]}; an
 * item's fields, as text (objects and lists as JSON), are its tracking parameters.
 */
package com.cyratra.android.api;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

final class RetrofitClient {

    private RetrofitClient() {
    }

    static RecommendationService createService(String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(createGson()))
                .build()
                .create(RecommendationService.class);
    }

    static Gson createGson() {
        return new GsonBuilder()
                .registerTypeAdapter(RecommendationsResponse.class, new ResponseDeserializer())
                .create();
    }

    private static final class ResponseDeserializer implements JsonDeserializer<RecommendationsResponse> {
        /**
         * Reads only the fields the API names (@SerializedName); the items' view links and placement are
         * set here or by the views.
         */
        private final Gson plain = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes field) {
                return field.getAnnotation(SerializedName.class) == null;
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                return false;
            }
        }).create();

        @Override
        public RecommendationsResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            final JsonObject root = json.getAsJsonObject();
            final RecommendationsResponse response = new RecommendationsResponse();
            if (root.has("id") && !root.get("id").isJsonNull()) {
                response.setResponseId(root.get("id").getAsString());
            }
            final Map<String, RecommendationList> placements = new LinkedHashMap<>();
            final JsonArray array = root.has("placements") ? root.getAsJsonArray("placements") : new JsonArray();
            for (JsonElement element : array) {
                final JsonObject placementJson = element.getAsJsonObject();
                final RecommendationList list = plain.fromJson(placementJson, RecommendationList.class);
                final List<RecommendationItem> items = list.getItems();
                final JsonArray itemsJson = placementJson.has("list") ? placementJson.getAsJsonArray("list") : new JsonArray();
                for (int i = 0; i < items.size(); i++) {
                    final RecommendationItem item = items.get(i);
                    item.setPlacement(list);
                    final Map<String, String> fields = new HashMap<>();
                    if (i < itemsJson.size() && itemsJson.get(i).isJsonObject()) {
                        for (Map.Entry<String, JsonElement> field : itemsJson.get(i).getAsJsonObject().entrySet()) {
                            final JsonElement value = field.getValue();
                            fields.put(field.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                        }
                    }
                    item.setTrackingParams(fields);
                }
                final String name = placementJson.has("name") ? placementJson.get("name").getAsString() : list.getId();
                placements.put(name, list);
            }
            response.setPlacements(placements);
            return response;
        }
    }
}

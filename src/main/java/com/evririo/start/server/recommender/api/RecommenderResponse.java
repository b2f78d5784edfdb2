package com.evririo.start.server.recommender.api;

import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.start.server.recommender.model.AbstractSetter;
import com.google.gson.annotations.SerializedName;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The configuration server's answer: the recommendations (setters) to apply and the environment
 * parameters. A response without an environment is not a valid answer.
 */
public class RecommenderResponse implements KeepClass {

    @SerializedName("recommendations")
    private Set<AbstractSetter> recommendations;

    @SerializedName("environment")
    private Map<String, String> environment;

    /**
     * @return the recommendations, never null; setters of unknown type are left out
     */
    public Set<AbstractSetter> getRecommendations() {
        final Set<AbstractSetter> result = new HashSet<>();
        if (recommendations != null) {
            for (AbstractSetter setter : recommendations) {
                if (setter != null) {
                    result.add(setter);
                }
            }
        }
        return result;
    }

    public Map<String, String> getEnvironment() {
        return environment;
    }
}

package com.evririo.start.server.recommender.api;

import com.evririo.lockscreen.plugins.webview.config.WebUrlGroup;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.start.server.recommender.model.AbstractSetter;
import com.evririo.start.server.recommender.model.NextArticleData;
import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashSet;
import java.util.List;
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
     * The pages of the web starters, by starter name.
     */
    @SerializedName("urls")
    private Map<String, WebUrlGroup> urls;

    /**
     * The "next article" pages, by the name of the starter that offers them.
     */
    @SerializedName("nextArticles")
    private Map<String, List<NextArticleData>> nextArticles;

    /**
     * @return the recommendations in the server's order, never null; setters of unknown type are
     * left out
     */
    public Set<AbstractSetter> getRecommendations() {
        final Set<AbstractSetter> result = new LinkedHashSet<>();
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

    public Map<String, WebUrlGroup> getUrls() {
        return urls;
    }

    public Map<String, List<NextArticleData>> getNextArticles() {
        return nextArticles;
    }
}

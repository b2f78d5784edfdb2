/*
 * Represents one gallery entry, both as an ORMLite table row and as a read-only model. Fields have
 * no setters here, so they are filled from outside, for example when ORMLite reads a row. The
 * recommender response is stored through a custom persister. Identity depends on the id alone, so
 * collections and caches treat two items with the same id as one.
 */
package com.evririo.lockscreen.plugins.startergallery.model;

import com.evririo.lockscreen.persistency.RecommenderResponsePersister;
import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.start.server.recommender.api.RecommenderResponse;
import com.google.common.base.Objects;
import com.j256.ormlite.field.DatabaseField;

public class GalleryItem implements KeepClass {

    @DatabaseField
    private boolean visible;
    /**
     * Primary key of the table; equals and hashCode use nothing else.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String iconUrl;
    @DatabaseField
    private String title;
    @DatabaseField
    private String desc;
    @DatabaseField
    private String starterName;
    /**
     * RecommenderResponse is not a built-in column type, so RecommenderResponsePersister decides
     * how it is stored and read back.
     */
    @DatabaseField(persisterClass = RecommenderResponsePersister.class)
    private RecommenderResponse recommendationResponse;

    public boolean isVisible() {
        return visible;
    }

    public String getId() {
        return id;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getStarterName() {
        return starterName;
    }

    public RecommenderResponse getRecommendationResponse() {
        return recommendationResponse;
    }

    /**
     * Two items are equal when their ids match, including when both ids are null, whatever their
     * titles or visibility. The exact class comparison means a subclass instance is never equal to
     * a GalleryItem.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GalleryItem that = (GalleryItem) o;
        return Objects.equal(id, that.id);
    }

    @Override
    public int hashCode() {
        // Hashes only the id, which keeps it consistent with equals.
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // The visible flag is left out of the text.
        return "GalleryItem{" +
                "id='" + id + '\'' +
                ", starterName='" + starterName + '\'' +
                ", title='" + title + '\'' +
                ", desc='" + desc + '\'' +
                ", iconUrl='" + iconUrl + '\'' +
                ", recommendationResponse=" + recommendationResponse +
                '}';
    }
}

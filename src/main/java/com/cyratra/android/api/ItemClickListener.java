package com.cyratra.android.api;

/**
 * Used for custom click handling of recommendation items
 */
public interface ItemClickListener {

    /**
     * called on item click
     *
     * @param placementName: String - placement name
     * @param itemId:        String - item Id
     * @param clickUrl:      String - item click url
     * @param organic:       Boolean - true for organic
     * @return true - default click handler
     * false - use custom click handler
     */
    boolean onItemClick(String placementName, String itemId, String clickUrl, boolean organic);
}

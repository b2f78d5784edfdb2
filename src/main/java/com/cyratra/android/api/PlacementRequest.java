/*
 * Holds the settings for one placement and turns them into request parameters. The constructor
 * applies the defaults first: organic type "mix", not visible and available. It then sets the
 * count and the name, and every setter returns this for chaining.
 * RecommendationsRequest.addPlacement assigns the id. toParamsMap refuses to run while the id is
 * still 0, and once it is set, every key it builds starts with "placement" plus that id.
 * incrementDuplicate is called when a request is cloned for a placement, and it adds a counter to
 * the name that is sent.
 */
package com.cyratra.android.api;

import java.util.HashMap;
import java.util.Map;

/**
 * 推荐请求的推荐位请求内容
 */
public class PlacementRequest {

    /**
     * 0 means the placement was never added to a RecommendationsRequest, because addPlacement
     * numbers placements from 1.
     */
    private int mId = 0;
    private int recCount;
    private String mName;
    private String organicType;
    private boolean available;
    private boolean mIsVisible;
    private int thumbnailWidth;
    private int thumbnailHeight;
    /**
     * While this is 0 the name is sent unchanged; each incrementDuplicate call raises the suffix
     * that toParamsMap appends.
     */
    private int duplicateCount = 0;

    /**
     * 推荐位请求构造类
     *
     * @param name     推荐位名称
     * @param recCount 推荐数量
     */
    public PlacementRequest(String name, int recCount) {
        applyDefaults();
        setRecCount(recCount);
        setName(name);
    }

    /**
     * 设置展示的推荐位名称
     *
     * @param name 推荐位名称
     * @return 设置后推荐为请求
     */
    public PlacementRequest setName(String name) {
        this.mName = name;
        return this;
    }

    /**
     * 设置每个推荐位推荐的数量
     *
     * @param recCount 推荐的数量
     * @return 设置后推荐为请求
     */
    public PlacementRequest setRecCount(int recCount) {
        this.recCount = recCount;
        return this;
    }

    /**
     * 设置一个自然的推荐内容的类型
     *
     * @param organicType 推荐内容类型，默认为 mix
     * @return 设置后推荐为请求
     */
    public PlacementRequest setOrganicType(String organicType) {
        this.organicType = organicType;
        return this;
    }

    /**
     * 设置推荐内容所要返回图片的大小
     *
     * @param height 推荐内容高度 像素值
     * @param width  推荐内容宽度 像素值
     * @return 设置后推荐为请求
     */
    public PlacementRequest setThumbnailSize(int width, int height) {
        this.thumbnailWidth = width;
        this.thumbnailHeight = height;
        return this;
    }

    /**
     * 标示推荐位是否可见
     *
     * @param visible true 为可见
     * @return 设置后推荐为请求
     */
    PlacementRequest setVisible(boolean visible) {
        this.mIsVisible = visible;
        return this;
    }

    /**
     * 标记是否可以在指定的位置显示推荐位
     *
     * @param available true则为可
     * @return 设置后推荐为请求
     */
    PlacementRequest setAvailable(boolean available) {
        this.available = available;
        return this;
    }

    //推荐位在请求中的序号，用于生成参数名
    PlacementRequest setId(int id) {
        // Keys from different placements in one request only stay apart if their ids differ.
        this.mId = id;
        return this;
    }

    String getName() {
        return mName;
    }

    int getThumbnailWidth() {
        return thumbnailWidth;
    }

    int getThumbnailHeight() {
        return thumbnailHeight;
    }

    PlacementRequest incrementDuplicate() {
        duplicateCount++;
        return this;
    }

    Map<String, String> toParamsMap() {
        // A placement that was never added has no id to build its keys from.
        if (mId == 0) {
            throw new IllegalArgumentException("Placement id is not set");
        }
        Map<String, String> paramsMap = new HashMap<>();
        if (duplicateCount == 0) {
            paramsMap.put("placement" + mId + ".name", mName);
        } else {
            // For example, name "feed" with id 2 and a duplicate count of 1 gives
            // "placement2.name" = "feed 1".
            paramsMap.put("placement" + mId + ".name", mName + " " + duplicateCount);
        }
        paramsMap.put("placement" + mId + ".rec-count", String.valueOf(recCount));
        paramsMap.put("placement" + mId + ".organic-type", organicType);
        // The two thumbnail keys are sent only together, and only when both sides are non-zero; a
        // size with a zero side sends neither.
        if (thumbnailWidth != 0 && thumbnailHeight != 0) {
            paramsMap.put("placement" + mId + ".thumbnail.width", String.valueOf(thumbnailWidth));
            paramsMap.put("placement" + mId + ".thumbnail.height", String.valueOf(thumbnailHeight));
        }

        paramsMap.put("placement" + mId + ".visible", String.valueOf(mIsVisible));
        paramsMap.put("placement" + mId + ".available", String.valueOf(available));
        return paramsMap;
    }

    private void applyDefaults() {
        setOrganicType("mix");
        setVisible(false);
        setAvailable(true);
    }
}

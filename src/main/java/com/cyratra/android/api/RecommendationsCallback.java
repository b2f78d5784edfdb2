package com.cyratra.android.api;

/**
 * 获取结果的回调接口
 */
public interface RecommendationsCallback {

    /**
     * 在请求成功时回调
     *
     * @param response 请求响应数据
     */
    void onResponse(RecommendationsResponse response);

    /**
     * 请求出现错误时出发
     *
     * @param throwable 异常信息
     */
    void onFailure(Throwable throwable);
}

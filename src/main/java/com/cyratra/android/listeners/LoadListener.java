package com.cyratra.android.listeners;

import com.cyratra.android.Placement;

/**
 * 推荐加载监听类
 */
public interface LoadListener {

    /**
     * 推荐内容加载成功
     *
     * @param placement 加载推荐成功的位置
     */
    void onSuccess(Placement placement);

    /**
     * 推荐内容加载失败
     *
     * @param message 错误信息
     */
    void onError(String message);
}

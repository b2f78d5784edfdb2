package com.cyratra.android.listeners;

import com.cyratra.android.Placement;

/**
 * 推荐位事件监听类
 */
public interface ItemListener {

    /**
     * 点击事件监听
     *
     * @param placement 所点击位置推荐位
     * @param position  所点击的推荐项在推荐位内的位置
     */
    void onItemClicked(Placement placement, int position);

    /**
     * 检查所点击推荐项的url
     *
     * @param url 所点击推荐项的url
     */
    boolean onUrlChecked(String url, boolean readyUrl);
}

/*
 * Configures a slider child for search that never slides its own views and uses a
 * SearchDescriptionBlock as both its description block and its sliding controller. It registers
 * itself as its own position listener. Any slider move other than a collapse expands the icon and
 * unlocks with the start offsets, while a completed expand unlocks through the description block.
 */
package com.evririo.lockscreen.ui.sliderPlugin;

import android.content.Context;

import com.evririo.lockscreen.ui.sliderPlugin.drawable.SwitchableDrawable;

import java.util.Map;
import java.util.TreeMap;

public class SearchSliderChild extends SliderChild implements SliderChild.PositionListener {

    public SearchSliderChild(Context context, SwitchableDrawable icon, int screenWidthPart,
            int screenWidth, int sliderWidth) {
        super(context, icon, screenWidthPart, screenWidth, sliderWidth, false);
        setListener(this);
    }

    @Override
    protected void initViews() {
        // Sliding is turned off and the child is visible from the start.
        slidingEnabled = false;
        mVisible = true;
    }

    @Override
    protected void initDescriptionBlock() {
        mDescriptionBlock = new SearchDescriptionBlock(mMaxWidth, getContext());
    }

    @Override
    protected void initSlidingController() {
        // Guards the order of initialization, so the block exists before it is cast to
        // SliderContainer.
        if (mDescriptionBlock == null) {
            initDescriptionBlock();
        }
        slidingController = (SliderContainer) mDescriptionBlock;
    }

    @Override
    protected void onExpand() {
        // The description block's onExpand calls unlock on the plugin, and only then is the icon
        // told the expand has finished.
        super.onExpand();
        ((SliderChildListener) mDescriptionBlock).onExpand(this);
        this.sliderIcon.onExpandComplete();
    }

    @Override
    public void onSliderMoved(int offset, int y, AnimationType animation) {
        if (animation != AnimationType.Collaps) {
            this.sliderIcon.onExpand();
            Map<String, String> info = new TreeMap<String, String>();
            // The x offset is stored relative to the screen width: offset 300 on a 1080 px screen
            // gives "-780".
            info.put("start_animation_offset_x",
                    Integer.toString(offset - mScreenWidth));
            info.put("start_animation_offset_y", Integer.toString(y));
            getPlugin().unlock(0, info);
        }
    }
}

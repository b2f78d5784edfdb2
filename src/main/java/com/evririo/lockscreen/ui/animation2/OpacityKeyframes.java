/*
 * Maps an animation progress value to an opacity by linear interpolation between keyframes, and
 * applies the result to a child. Keyframes are kept sorted by progress in a TreeMap. Each
 * addKeyframe call copies them into two parallel arrays, which applyProgress scans.
 */
package com.evririo.lockscreen.ui.animation2;

import com.evririo.lockscreen.ui.PanelChild;
import com.evririo.lockscreen.ui.child.SceneChild;

import java.util.TreeMap;

public class OpacityKeyframes extends ChildAnimation {

    private float[] positions = new float[0];
    private int[] opacities = new int[0];
    private TreeMap<Float, Integer> keyframes = new TreeMap<>();

    public OpacityKeyframes(PanelChild panelChild) {
        super(panelChild);
    }

    /**
     * Adding a progress that already exists replaces its opacity. The arrays are rebuilt in
     * ascending progress order, and the builder returns itself so calls can be chained.
     */
    public OpacityKeyframes addKeyframe(float progress, int opacity) {
        keyframes.put(progress, opacity);
        positions = new float[keyframes.size()];
        opacities = new int[positions.length];
        int i = 0;
        for (Float key : keyframes.keySet()) {
            positions[i] = key;
            opacities[i] = keyframes.get(key);
            i++;
        }
        return this;
    }


    @Override
    public void applyProgress(int position, SceneChild child, float progress) {
        // Looks for the first keyframe lying strictly after progress. A progress exactly on a
        // keyframe therefore starts the next segment, which gives that keyframe's own opacity.
        for (int i = 0; i < positions.length; i++) {
            if (progress < positions[i]) {
                if (i > 0) {
                    float p1 = positions[i - 1];
                    float p2 = positions[i];
                    int opacity1 = opacities[i - 1];
                    int opacity2 = opacities[i];

                    // With keyframes (0, 0) and (1, 255) and progress 0.4: i=1,
                    // (255-0)*(0.4-0)/(1-0)+0 = 102.
                    int opacity = (int) ((opacity2 - opacity1) * (progress - p1) / (p2 - p1) + opacity1);
                    child.setOpacity(opacity);
                } else {
                    // set first opacity
                    int opacity2 = opacities[i];
                    child.setOpacity(opacity2);
                }
                return;
            }
        }

        // set last opacity
        int opacity2 = opacities[opacities.length - 1];
        child.setOpacity(opacity2);
    }

}

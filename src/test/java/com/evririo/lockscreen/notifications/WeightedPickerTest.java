package com.evririo.lockscreen.notifications;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeightedPickerTest {

    private static final class Item implements WeightedPicker.Weighted {
        final String name;
        final int weight;

        Item(String name, int weight) {
            this.name = name;
            this.weight = weight;
        }

        @Override
        public int getWeight() {
            return weight;
        }
    }

    @Test
    public void pickAllOrdersEveryWeightedItemOnceAndDropsZeroWeights() {
        Item off = new Item("off", 0);
        Item light = new Item("light", 1);
        Item heavy = new Item("heavy", 99);
        List<Item> candidates = Arrays.asList(off, light, heavy);

        int heavyFirst = 0;
        for (int run = 0; run < 200; run++) {
            List<Item> picked = new WeightedPicker<>(candidates).pickAll();
            assertEquals(2, picked.size());
            assertEquals(new HashSet<>(Arrays.asList(light, heavy)), new HashSet<>(picked));
            if (picked.get(0) == heavy) {
                heavyFirst++;
            }
        }
        // With weights 99:1 the heavy item comes first in about 99% of the runs.
        assertEquals(true, heavyFirst > 180);
    }

    @Test
    public void nothingIsPickedWhenAllWeightsAreZero() {
        List<Item> candidates = new ArrayList<>(Arrays.asList(new Item("a", 0), new Item("b", 0)));
        assertEquals(0, new WeightedPicker<>(candidates).pickAll().size());
    }
}

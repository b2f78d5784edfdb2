/*
 * Returns items in a random order where higher-weight items tend to come earlier. Each pick draws
 * a number below the remaining total weight, walks the running sum to the item it falls in, then
 * removes that item and subtracts its weight. Items with weight zero or less are never included.
 */
package com.evririo.lockscreen.notifications;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Class helps to pick the items according to their weight. Could be used for weighted picking
 */
public class WeightedPicker<E extends WeightedPicker.Weighted> {

    private final List<E> items = new ArrayList<>();
    private E selected = null;
    private int totalWeight = 0;
    private final Random random = new Random();

    public WeightedPicker(List<E> from) {
        for (E item : from) {
            addItem(item);
        }
    }

    private void addItem(@NonNull E e) {
        // Items with non-positive weight are dropped, which keeps totalWeight above zero whenever
        // items is non-empty.
        if (e.getWeight() > 0 && e != null) {
            totalWeight += e.getWeight();
            items.add(e);
        }
    }

    /**
     * Drains the picker, so a second call returns an empty list.
     */
    public List<E> pickAll() {
        List<E> list = new ArrayList<>();
        while (hasNext()) {
            E e = pickWeighted();
            list.add(e);
            remove();
        }
        return list;
    }

    private E pickWeighted() {
        // Safe from nextInt(0) because callers check hasNext first. For weights 3 and 1 (total 4),
        // draws 0 to 2 pick the first item and a draw of 3 picks the second.
        int count = random.nextInt(totalWeight);
        int sum = 0;

        for (E item : items) {
            sum += item.getWeight();
            if (sum > count) {
                selected = item;
                break;
            }
        }

        return selected;
    }

    private boolean hasNext() {
        return !items.isEmpty();
    }

    private void remove() {
        // Relies on selected being the item just returned by pickWeighted.
        totalWeight -= selected.getWeight();
        items.remove(selected);
    }

    public interface Weighted {
        int getWeight();
    }
}

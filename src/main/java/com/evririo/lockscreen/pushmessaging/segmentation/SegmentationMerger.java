package com.evririo.lockscreen.pushmessaging.segmentation;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.utils.transport.KeyValueEntry;
import com.evririo.lockscreen.utils.transport.NameValuePair;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SegmentationMerger {

    private final Map<String, SegmentationEntry> collected;

    /**
     * The iterator is drained fully here; with duplicate keys, the last entry wins.
     */
    SegmentationMerger(final Iterator<SegmentationEntry> collected) {
        this.collected = new HashMap<>();
        while (collected.hasNext()) {
            final SegmentationEntry current = collected.next();
            this.collected.put(current.key, current);
        }
    }

    /**
     * Updates entries according to already existing collections.
     * Updation is performed with a balancing: if value for entry already exists then it will be replaced for given one.
     * Otherwise, new one it will be added to the list.
     *
     * @param base entries to update and balance with
     */
    public void mergeInto(@NonNull final List<NameValuePair> base) {
        // Entries are removed from collected as they are used, so a second mergeInto call adds
        // nothing. base must be mutable, and only the first item per name is replaced.
        for (int  pos = 0; pos < base.size(); pos++) {
            final NameValuePair entry = base.get(pos);
            final SegmentationEntry update = collected.remove(entry.getName());
            if (update == null) {
                continue;
            }
            base.set(pos, toTransport(update));
        }
        // Leftover entries are appended in HashMap order, which is unspecified.
        for (final SegmentationEntry add : collected.values()) {
            base.add(toTransport(add));
        }
    }

    @NonNull
    private static KeyValueEntry toTransport(@NonNull final SegmentationEntry source) {
        return new KeyValueEntry(source.key, source.value);
    }

}

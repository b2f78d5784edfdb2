/*
 * Keeps segmentation setters in an ORMLite store and announces changes to them. The setting
 * handler saves or deletes each incoming setter, depending on whether the global setter is
 * enabled, and then broadcasts a tags-changed intent. The intent carries the deleted keys, which
 * SegmentationReceiver reads back through getRemovedKeys. createSegmentationMerger takes a
 * snapshot of all stored setters as entries for merging into outgoing key-value lists.
 */
package com.evririo.lockscreen.pushmessaging.segmentation;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.VisibleForTesting;

import com.evririo.lockscreen.Application;
import com.evririo.lockscreen.customization.handling.BaseSetter;
import com.evririo.lockscreen.persistency.GsonStore;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.Iterators;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/** Tool for generating collection of entries according to collected data by {@link SegmentationSetter} setters */
public class SegmentationManager {

    @NonNull
    private final Supplier<RuntimeExceptionDao<SegmentationSetter, String>> daoProvider;

    public SegmentationManager(@NonNull final Application application) {
        // The DAO supplier comes from the GsonStore service, and a new DAO is fetched from it on
        // each use.
        this(application.getService(GsonStore.class).getDaoProvider(SegmentationSetter.class));
    }

    @VisibleForTesting
    SegmentationManager(@NonNull final Supplier<RuntimeExceptionDao<SegmentationSetter, String>> daoProvider) {
        this.daoProvider = daoProvider;
    }

    @NonNull
    static List<String> getRemovedKeys(@NonNull Intent intent) {
        // Without the extra, an empty list is returned. The extra is present only when a setter
        // was deleted, because createChangeIntent adds it only for a non-empty key collection.
        if (!intent.hasExtra("com.evririo.lockscreen.go.customization.EXTRA_REMOVED_KEYS")) {
            return Collections.emptyList();
        }
        return intent.getStringArrayListExtra("com.evririo.lockscreen.go.customization.EXTRA_REMOVED_KEYS");
    }

    /**
     * Creates a base of known entries which should be merged with further content.
     *
     * @return base from which new entries may be added and old balanced
     */
    @NonNull
    public SegmentationMerger createSegmentationMerger() {
        final CloseableIterator<SegmentationSetter> iterator = daoProvider.get().iterator();
        SegmentationMerger segmentationMerger;
        // The transform is lazy: setters are read and converted only as the merger pulls entries.
        Iterator<SegmentationEntry> iterator1 = Iterators.transform(iterator, new Function<SegmentationSetter, SegmentationEntry>() {

            @NonNull
            @Override
            public SegmentationEntry apply(SegmentationSetter input) {
                return toEntry(input);
            }

            @NonNull
            public SegmentationEntry toEntry(SegmentationSetter input) {
                return SegmentationEntry.fromSetter(input);
            }
        });
        // The SegmentationMerger constructor drains the whole iterator into a map keyed by entry
        // key, so every row has been read before the cursor is closed below. If two entries share
        // a key, the later one wins.
        segmentationMerger = new SegmentationMerger(iterator1);

        // The cursor must stay open until the merger is built; closing it first would leave the
        // lazy transform with nothing to read.
        iterator.closeQuietly();
        return segmentationMerger;
    }

    @NonNull
    public BaseSetter<SegmentationSetter> createSettingHandler(final Context context) {
        return new BaseSetter<SegmentationSetter>(SegmentationSetter.class, "SEGMENTATION_PARAMETER") {
            @Override
            protected void apply(@NonNull final SegmentationSetter newSetter, @NonNull final GeneralSetter globalSetter)
                    throws ExecutionException {
                Set<String> removedTagKeys = Collections.emptySet();
                // An enabled global setter stores or replaces the setter. A disabled one deletes
                // it, and only then is its key reported as removed.
                if (globalSetter.isEnable()) {
                    daoProvider.get().createOrUpdate(newSetter);
                } else  {
                    daoProvider.get().delete(newSetter);
                    removedTagKeys = Collections.singleton(newSetter.getKey());
                }
                // The broadcast goes out in both cases. After a save, the key set is empty and the
                // intent carries no removed-keys extra.
                sendChangeBroadcast(context, removedTagKeys);
            }
        };
    }

  @VisibleForTesting
  void sendChangeBroadcast(@NonNull Context context, @Nullable Collection<String> removedTagKeys) {
    Intent intent = createChangeIntent(removedTagKeys);
    context.sendBroadcast(intent);
  }

    @NonNull
    @VisibleForTesting
    static Intent createChangeIntent(@Nullable Collection<String> removedKeys) {
      Intent intent = new Intent("com.evririo.lockscreen.go.customization.ACTION_TAGS_CHANGED");
      // Null or empty collections add no extra, so receivers get an empty list from
      // getRemovedKeys.
      if (removedKeys != null && !removedKeys.isEmpty()) {
        intent.putStringArrayListExtra("com.evririo.lockscreen.go.customization.EXTRA_REMOVED_KEYS", new ArrayList<>(removedKeys));
      }
      return intent;
    }
}

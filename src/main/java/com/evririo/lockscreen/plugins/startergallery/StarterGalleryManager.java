/*
 * Merges two sources of starters for the gallery UI: remote GalleryItems from the repository and
 * installed plugins loaded as SettingItems through the plugin provider. reload subscribes to both,
 * and each callback replaces its own list and rebuilds displayedItems. When the result changed,
 * the callback refreshes the registered observers. A gallery entry whose starter is installed
 * locally gives way to the local item, complete entries become GalleryStarterItems, and incomplete
 * ones are fetched one by one. Enable, disable and settings actions set settingsChanged, which
 * consumeChanges turns into one plugin rescheduling.
 */
package com.evririo.lockscreen.plugins.startergallery;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.evririo.lockscreen.LockerActivity;
import com.evririo.lockscreen.dataaccess.calls.DataAccessException;
import com.evririo.lockscreen.dataaccess.calls.DataCall;
import com.evririo.lockscreen.dataaccess.calls.OperationCallback;
import com.evririo.lockscreen.pluginstate.PluginStateManager;
import com.evririo.lockscreen.plugins.controller.PluginProvider;
import com.evririo.lockscreen.plugins.startergallery.model.GalleryItem;
import com.evririo.lockscreen.plugins.startergallery.repository.GalleryDataSource;
import com.evririo.lockscreen.settings.SettingItem;
import com.evririo.lockscreen.utils.Logger;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class StarterGalleryManager {
    private static final String TAG = StarterGalleryManager.class.getSimpleName();
    private final GalleryDataSource repository;
    private final PluginProvider pluginsProvider;
    private final List<StarterItem> displayedItems = new ArrayList<>();
    private final List<GalleryItem> galleryItems = new ArrayList<>();
    private final List<StarterItem> starterItems = new ArrayList<>();
    /**
     * Observers are held weakly, so an adapter dropped without removeListener is not kept alive.
     * notifyListeners prunes entries whose reference was cleared.
     */
    private final List<WeakReference<StarterListObserver>> listeners = new ArrayList<>();
    private final Context context;
    /**
     * Set by setStarterEnabled and openSettings, and cleared only by consumeChanges.
     */
    private boolean settingsChanged;

    public StarterGalleryManager(@NonNull final GalleryDataSource repository, @NonNull final Context context,
                                 @NonNull final PluginProvider pluginsProvider) {
        this.repository = repository;
        this.context = context;
        this.pluginsProvider = pluginsProvider;
    }

    @UiThread
    public void addListener(StarterListObserver listener) {
        listeners.add(new WeakReference<StarterListObserver>(listener));
    }

    @UiThread
    public boolean removeListener(StarterListObserver listener) {
        boolean result = false;

        // Walking backwards lets entries be removed without skipping the next one. Every
        // registration equal to the listener is removed, not just the first.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            final StarterListObserver l = listeners.get(i).get();
            if (l != null && l.equals(listener)) {
                listeners.remove(i);
                result = true;
            }
        }

        return result;
    }

    @UiThread
    private void notifyListeners() {
        // Walks backwards for the same reason as removeListener. An observer whose reference was
        // cleared is removed instead of refreshed.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            final StarterListObserver l = listeners.get(i).get();
            if (l != null) {
                l.refresh();
            } else {
                listeners.remove(i);
            }
        }
    }

    @UiThread
    public void reload() {
        // Each callback rebuilds displayedItems from the current contents of both lists, so
        // whichever arrives later sees the other's result.
        repository.getItems().subscribe(createGalleryCallback());
        reloadLocalItems();
    }

    public void reloadLocalItems() {
        getLocalLoader().subscribe(createLocalCallback());
    }

    private OperationCallback<List<SettingItem>, RuntimeException> createLocalCallback() {
        return new OperationCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                handleError((RuntimeException) throwable);
            }

            @Override
            public void onSuccess(Object data) {
                handleSettings((List<SettingItem>) data);
            }

            public void handleSettings(List<SettingItem> data) {
                // Guava's Lists.transform returns a lazy view, so SettingsStarterItems are created
                // whenever the view is read, for example by the equals and addAll below.
                final List<StarterItem> items = Lists.transform(data, new Function<SettingItem, StarterItem>() {
                    @Nullable
                    @Override
                    public StarterItem apply(@Nullable SettingItem from) {
                        return toStarterItem(from);
                    }

                    private StarterItem toStarterItem(@NonNull SettingItem settingItem) {
                        return new SettingsStarterItem(settingItem);
                    }
                });

                Logger.d(TAG, "getLocalCallback.onSuccess() called with: "
                        + "items = [" + items + "]");

                // Equality compares starter names in order, so a load returning the same plugins
                // keeps the existing items and notifies nobody.
                if (!starterItems.equals(items)) {
                    starterItems.clear();
                    starterItems.addAll(items);
                    // Passes false, so a local change never starts per-item fetches; it only
                    // re-matches gallery entries against the new local list.
                    updateDisplayableItems(false);
                    notifyListeners();
                }
            }

            public void handleError(RuntimeException error) {
                Logger.d(TAG, "getLocalCallback.onFailure() called with: "
                        + "error = [" + error + "]");
                // A failed local load counts as no installed plugins, which clears starterItems if
                // it held any.
                handleSettings(Collections.<SettingItem>emptyList());
            }
        };
    }

    private DataCall<List<SettingItem>, RuntimeException> getLocalLoader() {
        return pluginsProvider.loadPluginInterfaces();
    }

    /**
     * Builds the callback for a single-item fetch. The result is matched back by id because
     * galleryItems may have been replaced since the request went out.
     */
    private OperationCallback<GalleryItem, DataAccessException> createItemCallback(@NonNull final String id) {
        Preconditions.checkNotNull(id);
        return new OperationCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                handleFailure((DataAccessException) throwable);
            }

            @Override
            public void onSuccess(@Nullable Object data) {
                handleItem((GalleryItem) data);
            }

            public void handleItem(@Nullable GalleryItem data) {
                Logger.d(TAG, "getGetItemCallback.onSuccess() called with: data = [" + data + "]");
                // The index is looked up when the result arrives. -1 means a later gallery load no
                // longer holds this id, and the result is ignored.
                final int index = indexOfItem();
                if (index == -1) {
                    Logger.i(TAG, "getGetItemCallback.onSuccess - didn't find item to update: id=" + id);
                } else if (data == null) {
                    // No item returned, so it is dropped as on a failed fetch.
                    galleryItems.remove(index);
                    notifyListeners();
                } else {
                    // The fetched item replaces the partial one in place. If it is still
                    // incomplete it is not requested again, since fetchMissing is false here.
                    galleryItems.set(index, data);
                    if (updateDisplayableItems(false)) {
                        notifyListeners();
                    }
                }
            }

            private int indexOfItem() {
                for (int i = 0; i < galleryItems.size(); i++) {
                    final GalleryItem item = galleryItems.get(i);
                    if (id.equals(item.getId())) {
                        return i;
                    }
                }
                return -1;
            }

            public void handleFailure(DataAccessException error) {
                Logger.d(TAG, "getGetItemCallback.onFailure() called with: error = [" + error + "]");
                final int index = indexOfItem();
                if (index == -1) {
                    Logger.i(TAG, "getGetItemCallback.onFailure - didn't find item to update: id=" + id);
                } else {
                    // The partial entry leaves galleryItems. Being incomplete, it was never in
                    // displayedItems.
                    galleryItems.remove(index);
                    notifyListeners();
                }
            }
        };
    }

    @NonNull
    private OperationCallback<List<GalleryItem>, DataAccessException> createGalleryCallback() {
        return new OperationCallback() {
            @Override
            public void onFailure(Throwable throwable) {
                handleFailure((DataAccessException) throwable);
            }

            @Override
            public void onSuccess(Object data) {
                handleGalleryItems((List<GalleryItem>) data);
            }

            public void handleGalleryItems(List<GalleryItem> items) {
                Logger.d(TAG, "onSuccess() called with: " + "items = [" + items + "]");
                // The whole gallery list is replaced, so a single-item fetch still in flight for a
                // dropped id finds nothing when it returns.
                galleryItems.clear();
                galleryItems.addAll(items);

                // This is the only place that passes true, so full gallery loads are the only
                // trigger for fetching missing item details.
                if (updateDisplayableItems(true)) {
                    notifyListeners();
                }
            }

            public void handleFailure(DataAccessException error) {
                Logger.d(TAG, "onFailure() called with: " + "error = [" + error + "]");
                // A failed gallery load acts as an empty gallery and clears any gallery items
                // shown before.
                handleGalleryItems(Collections.<GalleryItem>emptyList());
            }
        };
    }

    /**
     * Rebuilds displayedItems from galleryItems and reports whether it changed. It also edits both
     * source lists: a visible gallery entry with a matching local starter is removed from
     * galleryItems, while an invisible one removes that local starter from starterItems. For
     * example, gallery [X visible, Y invisible] with local [X, Y] leaves galleryItems [Y] and
     * starterItems [X].
     */
    private boolean updateDisplayableItems(boolean fetchMissing) {
        boolean result = false;

        final List<StarterItem> newItems = new ArrayList<>(galleryItems.size());
        // An explicit iterator is needed because matched visible entries are removed from
        // galleryItems during the loop.
        for (final Iterator<GalleryItem> iter = galleryItems.iterator(); iter.hasNext(); ) {
            final GalleryItem galleryItem = iter.next();
            final StarterItem localItem = findLocalItem(galleryItem.getStarterName());
            if (localItem != null) {
                Logger.logFormat(TAG, "updateDisplayableItems - skipped, local item present: item=%s", galleryItem);
                if (!galleryItem.isVisible()) {
                    starterItems.remove(localItem);
                } else {
                    iter.remove();
                }
            } else if (isItemComplete(galleryItem)) {
                // New items start disabled. They replace the shown ones only when the list of
                // starter names differs, as checked below.
                newItems.add(new GalleryStarterItem(galleryItem));
            } else {
                if (fetchMissing) {
                    Logger.logFormat(TAG, "updateDisplayableItems - skipped, item not full: item=%s", galleryItem);
                    final String itemId = galleryItem.getId();
                    // One request per incomplete entry; each callback patches galleryItems by id.
                    repository.getItem(itemId).subscribe(createItemCallback(itemId));
                }
            }
        }

        // Compared by starter name and order, so a rebuild with the same names keeps the existing
        // item objects.
        if (!displayedItems.equals(newItems)) {
            result = true;

            displayedItems.clear();
            displayedItems.addAll(newItems);
        }

        return result;
    }

    @Nullable
    private StarterItem findLocalItem(String starterName) {
        for (StarterItem starterItem : starterItems) {
            if (starterItem.getStarterName().equals(starterName)) {
                return starterItem;
            }
        }
        return null;
    }

    /**
     * Null is incomplete. A visible item needs a recommendation response and a non-empty starter
     * name, icon URL and title. An item marked not visible passes without its fields being
     * checked.
     */
    private boolean isItemComplete(@Nullable GalleryItem item) {
        boolean result = true;

        if (item == null) {
            result = false;
        } else {
            if (item.isVisible()
                    && (item.getRecommendationResponse() == null ||
                    TextUtils.isEmpty(item.getStarterName()) ||
                    TextUtils.isEmpty(item.getIconUrl()) ||
                    TextUtils.isEmpty(item.getTitle()))) {
                result = false;
            }
        }

        return result;
    }

    public void setStarterEnabled(StarterItem starterItem, boolean enabled) {
        // Any toggle, whatever its direction, makes the next consumeChanges reschedule plugins.
        settingsChanged = true;

        if (enabled) {
            enableStarter(starterItem);
        } else {
            disableStarter(starterItem);
        }
    }

    private void disableStarter(StarterItem starterItem) {
        // Observers refresh right away so rows show the new state. Persisting a
        // SettingsStarterItem is left to setPersistEnabled.
        starterItem.toggle(context, false, null);
        notifyListeners();
    }

    private void enableStarter(StarterItem starterItem) {
        // Once the item's toggle work completes, the callback reloads the local plugin list, which
        // re-matches gallery entries against it.
        starterItem.toggle(context, true, new Runnable() {
            @Override
            public void run() {
                reloadLocalItems();
            }
        });
        notifyListeners();
    }

    public void setPersistEnabled(StarterItem starterItem, boolean enabled) {
        // Only SettingsStarterItems are written through PluginSettings; other items are ignored.
        if (starterItem instanceof SettingsStarterItem) {
            ((SettingsStarterItem) starterItem).persistEnabled(context, enabled);
        }
    }

    public void openSettings(StarterItem starterItem) {
        Intent intent = starterItem.getSettingsIntent();
        if (intent != null) {
            settingsChanged = true;
            // The stored context need not be an Activity, and starting an activity from a
            // non-Activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public void explore(StarterItem starterItem) {
        final boolean supportsExploring = starterItem.isExplorable();
        if (supportsExploring) {
            final Intent intent = PluginStateManager.createLaunchIntent(context, starterItem.getStarterName(), false);
            context.startActivity(intent);
        } else {
            Logger.w(TAG, "explore not supported for not installed plugin.");
        }
    }

    public void onItemClicked(StarterItem starterItem) {
    }

    /**
     * Returns the live list, not a copy; EnabledStartersAdapter copies it before working on it.
     */
    public List<StarterItem> getLocalItems() {
        return starterItems;
    }

    public List<StarterItem> getDisplayedItems() {
        return displayedItems;
    }

    /**
     * Collapses any number of changes since the last call into one scheduling request.
     */
    public void consumeChanges() {
        if (settingsChanged) {
            LockerActivity.scheduleSetPlugins();
            settingsChanged = false;
        }
    }
}

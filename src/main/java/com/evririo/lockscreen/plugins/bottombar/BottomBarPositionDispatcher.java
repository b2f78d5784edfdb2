package com.evririo.lockscreen.plugins.bottombar;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.start.server.recommender.model.Position;
import com.handmark.pulltorefresh.library.BottomBarListener;
import com.handmark.pulltorefresh.library.BottomBarProvider;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Dispatcher which receives bottom bar existence and components positions info and passes it to registered listeners.
 */
public class BottomBarPositionDispatcher implements BottomBarListener {
    /**
     * Listeners are held weakly. One with no other strong reference can be collected and silently
     * stop receiving updates.
     */
    private final Set<BottomBarListener> listeners = Collections.newSetFromMap(new WeakHashMap<BottomBarListener, Boolean>());

    private @Nullable BottomBarProvider provider;
    private Position position;

    @Override
    public void setPosition(@NonNull Position position) {
        this.position = position;

        for (BottomBarListener listener : listeners) {
            listener.setPosition(position);
        }
    }

    @Override
    public void setProvider(@Nullable BottomBarProvider provider) {
        this.provider = provider;

        for (BottomBarListener listener : listeners) {
            listener.setProvider(provider);
        }
    }

    /**
     * Register a new listener. First or all it will be initialized with current state.
     * Listener will be registered as a weak reference so don't forget to keep it's strong reference to prevent early GC.
     */
    public void addListener(@NonNull BottomBarListener listener) {
        // Position is pushed only once it has been set. The provider is always pushed, even when
        // null, so a new listener starts from the current state.
        if (position != null) {
            listener.setPosition(position);
        }

        listener.setProvider(provider);

        listeners.add(listener);
    }
}

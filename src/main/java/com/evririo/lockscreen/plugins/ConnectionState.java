package com.evririo.lockscreen.plugins;

import com.evririo.lockscreen.go.R;

/**
 * States of remote data source connection. Typically, connection to remote
 * data source is allowed either by WiFi or by mobile operator data.
 *
 */
public enum ConnectionState {
    /**
     * No restrictions in connection exist.
     */
    OK(R.string.connection_state_no_network),
    /**
     * Remote data not allowed but device is supposed to be connected to the Internet.
     */
    NO_NETWORK(R.string.connection_state_no_network),
    /**
     * Some kind of error is persists, while no restrictions in connections are exist.
     */
    ERROR(R.string.connection_state_error);

    /**
     * String resource id shown to the user for this state, fixed per constant when the enum is
     * created.
     */
    private final int stringId;

    private ConnectionState(int stringId) {
        this.stringId = stringId;
    }

    /**
     * This is a resource id, not text; resolve it through a Context before showing it.
     */
    public int getStringId() {
        return stringId;
    }
}

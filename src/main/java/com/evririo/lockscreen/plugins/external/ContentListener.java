package com.evririo.lockscreen.plugins.external;

import android.os.Bundle;

/**
 * Receives the content an external plugin app sends.
 */
public interface ContentListener {

    /**
     * @param content one bundle per item
     */
    void contentReceived(Bundle[] content);

    /**
     * The app has new content to fetch.
     */
    void contentUpdated();
}

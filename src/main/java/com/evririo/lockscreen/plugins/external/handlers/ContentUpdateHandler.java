package com.evririo.lockscreen.plugins.external.handlers;

import android.os.Handler;
import android.os.Message;

import com.evririo.lockscreen.plugins.external.ContentListener;

/**
 * Reports a content change (what 301) to the listener. The message's data is not read; only the
 * notification is passed on.
 */
public class ContentUpdateHandler extends Handler {

    private ContentListener listener;

    /**
     * Create the service message handler, and attach the service listener object
     * @param listener the service listener
     */
    public ContentUpdateHandler(ContentListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case 301:
                // The listener must be non-null, because it is called without a check.
                listener.contentUpdated();
                break;

        }
    }
}

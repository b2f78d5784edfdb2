/*
 * Takes messages on the thread of this Handler's Looper and passes content on to the listener. A
 * message with what 201 carries a Parcelable array under "content", which is turned into a Bundle
 * array and given to contentReceived. Every other code is ignored.
 */
package com.evririo.lockscreen.plugins.external.handlers;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import com.evririo.lockscreen.plugins.external.ContentListener;
import com.evririo.lockscreen.utils.Logger;

public class ContentHandler extends Handler {

    private final String TAG = "AppService - " + getClass().getSimpleName();

    private ContentListener listener;

    /**
     * Create the service message handler, and attach the service listener object
     * @param listener the service listener
     */
    public ContentHandler(ContentListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case 201:
                Logger.d(TAG, "got content response from service");
                Parcelable[] parcels = msg.getData()
                        .getParcelableArray("content");
                // A message without the array is dropped, and the listener is not called.
                if (parcels!=null) {
                    Bundle[] content = new Bundle[parcels.length];
                    for (int i = 0; i < parcels.length; i++) {
                        // Each element must be a Bundle, or the cast throws ClassCastException on
                        // the handler's thread.
                        content[i] = (Bundle)parcels[i];
                    }
                    listener.contentReceived(content);
                }
                break;

        }
    }
}

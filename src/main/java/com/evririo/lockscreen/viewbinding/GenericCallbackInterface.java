package com.evririo.lockscreen.viewbinding;

import android.os.Bundle;

/**
 * A dynamic theme's callback for a lock screen event, registered by the event's name.
 */
public interface GenericCallbackInterface {

    void onEvent(String eventName, Bundle data);
}

/*
 * Supplies a ConditionalCache condition tied to the connectivity receiver's data-allowed flag.
 */
package com.evririo.lockscreen.dataaccess;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.dataaccess.source.ConditionalCache;
import com.evririo.lockscreen.receivers.ConnectivityStateReceiver;
import com.google.common.base.Function;

public class DataAccessHelper {

    private static final Function<Object, Object> IDENTITY_FUNCTION = new Function<Object, Object>() {
        @Override
        public Object apply(final Object from) {
            return from;
        }
    };

    @NonNull
    public static ConditionalCache.Condition createCondition() {
        // The flag is read on every isEnabled call, not captured when the condition is created, so
        // a later connectivity change affects calls that reuse the same condition.
        return new ConditionalCache.Condition() {
                @Override
                public boolean isEnabled() {
                    return ConnectivityStateReceiver.getInstance().isDataAllowed();
                }
            };
    }
}

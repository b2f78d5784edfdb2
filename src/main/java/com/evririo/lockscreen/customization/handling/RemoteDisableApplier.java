/*
 * Handles REMOTE_DISABLE setters by disabling the application with the remote-disable source. By
 * this point, the data class's verify has already required both of its flags to be true.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.lockscreen.Application;
import com.evririo.start.server.recommender.model.GeneralSetter;

/**
 * Apply the setter: disable the application.
 */
class RemoteDisableApplier extends BaseSetter<RemoteDisableSetter> {

    private final Application application;

    RemoteDisableApplier(@NonNull Application application) {
        super(RemoteDisableSetter.class, RemoteDisableSetter.DATA_TYPE);
        this.application = application;
    }

    @Override
    protected void apply(@NonNull RemoteDisableSetter data, @android.support.annotation.NonNull GeneralSetter setter) {
        // Reached only after verification has passed; neither the data nor the setter is consulted
        // here.
        application.disableApp(Application.From.REMOTE_DISABLE);
    }

}

package com.evririo.start.server.recommender.model;

import com.evririo.lockscreen.utils.KeepClass;

import java.io.Serializable;

/**
 * Base of the payloads that a {@link GeneralSetter} carries in its data.
 */
public abstract class GeneralSetterData implements KeepClass, Serializable {

    /**
     * @return true when the parsed payload holds everything it needs to be applied
     */
    public abstract boolean isDataOk();
}

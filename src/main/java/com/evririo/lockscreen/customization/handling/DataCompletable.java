package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.start.server.recommender.model.GeneralSetter;

/**
 * Interface that the classes implement if after parsing they must
 * be completed with some data from the basic setter object.
 */
public interface DataCompletable {
    void completeDataAfterParsing(@NonNull GeneralSetter setter) throws ParsingException;
}

package com.evririo.lockscreen.customization.handling;

import android.support.annotation.NonNull;

import com.evririo.start.server.recommender.model.GeneralSetter;

import java.util.concurrent.ExecutionException;

/**
 * Interface for applying (handling) different specific setters.
 */
public interface SetterHandler {
    /**
     * Applies the data from the given general setter.
     * @param setter the data which may be one of different setter types.
     *               The setter type is determined by the value returned
     *               by the {@link #getDataType()} method.
     * @throws ParsingException if the data object can not be parsed
     * @throws VerificationException if the data object can not be verified
     * @throws ExecutionException if run-time error occurs
     */
    void apply(@NonNull GeneralSetter setter) throws ParsingException, VerificationException, ExecutionException;

    /**
     * @return the setter data type handled by this handler
     */
    @NonNull
    String getDataType();
}

/*
 * Shared base for setter handlers that receive JSON data. apply parses the setter's data into the
 * subclass's data class, verifies it, then hands it to the subclass's typed apply, always in that
 * order. Parsing and verification problems surface as ParsingException and VerificationException
 * before the typed apply runs. One Gson instance, with a custom deserializer for
 * MagazineNotification, is shared by all handlers.
 */
package com.evririo.lockscreen.customization.handling;

import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;

import com.evririo.lockscreen.mznotifications.MagazineNotification;
import com.evririo.lockscreen.mznotifications.NotificationJsonDeserializer;
import com.evririo.start.server.recommender.model.GeneralSetter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.util.concurrent.ExecutionException;

/**
 * A base abstract class for all {@link SetterHandler} implementation classes.
 * Provides boilerplate code for data parsing.
 *
 * @param <SetterData> the type of runtime data included in the api response
 */
public abstract class BaseSetter<SetterData> implements SetterHandler {
    private static final Gson gson =
            new GsonBuilder()
                    .registerTypeAdapter(MagazineNotification.class, new NotificationJsonDeserializer())
                    .create();

    private final Class<? extends SetterData> dataClass;
    private final String dataType;

    protected BaseSetter(@NonNull Class<? extends SetterData> dataClass, @NonNull String dataType) {
        this.dataClass = dataClass;
        this.dataType = dataType;
    }

    @Override
    public final void apply(@NonNull GeneralSetter setter) throws ParsingException, VerificationException, ExecutionException {
        SetterData data = parseData(setter);
        verifyData(data, setter);
        apply(data, setter);
    }

    @NonNull
    protected SetterData parseData(@NonNull GeneralSetter setter) throws ParsingException {
        try {
            final SetterData data = gson.fromJson(setter.getData(), dataClass);
            // Gson returns null for empty input such as an empty string, and that case is reported
            // here as a parse failure.
            if (data == null) {
                throw new ParsingException("empty data object");
            }
            // Completion runs before verifyData, so verification sees the completed object.
            if (data instanceof DataCompletable) {
                ((DataCompletable) data).completeDataAfterParsing(setter);
            }
            return data;
        } catch (final JsonSyntaxException e) {
            throw new ParsingException(e);
        }
    }

    /**
     * Subclasses that add checks must call this so that data implementing Verifiable still runs
     * its own verify.
     */
    @CallSuper
    protected void verifyData(@NonNull SetterData data, @NonNull GeneralSetter setter) throws VerificationException {
        if (data instanceof Verifiable) {
            ((Verifiable) data).verify();
        }
    }

    @NonNull
    @Override
    public String getDataType() {
        return dataType;
    }

    protected abstract void apply(@NonNull SetterData data, @NonNull GeneralSetter setter) throws ExecutionException;
}

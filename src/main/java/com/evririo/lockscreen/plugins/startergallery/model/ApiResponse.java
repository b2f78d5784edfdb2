/*
 * Models the server's JSON envelope, whose payload sits in a single nullable data field. It also
 * supplies a shared Guava Function that unwraps the envelope for CallAdapter.
 */
package com.evririo.lockscreen.plugins.startergallery.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.evririo.lockscreen.utils.KeepClass;
import com.google.common.base.Function;

/**
 * A Server JSON response model for gallery items
 */
public class ApiResponse<DataType> implements KeepClass {
    private @Nullable DataType data;

    /**
     * One stateless extractor serves every payload type; a null response and a response with no
     * data both yield null.
     */
    private static final Function<? extends ApiResponse< ? extends Object >, Object> API_RESPONSE_EXTRACTOR = new Function<ApiResponse<Object>, Object>() {
        @Override
        public Object apply(ApiResponse<Object> input) {
            return input == null ? null : input.getData();
        }
    };

    /**
     * Hands back the shared extractor cast to the caller's payload type, so callers get a typed
     * Function without creating a new one.
     */
    public static @NonNull <EnclosedType> Function<ApiResponse<EnclosedType>, EnclosedType> responseExtractor() {
        return (Function<ApiResponse<EnclosedType>, EnclosedType>) API_RESPONSE_EXTRACTOR;
    }

    public @Nullable
    DataType getData() {
        return data;
    }
}

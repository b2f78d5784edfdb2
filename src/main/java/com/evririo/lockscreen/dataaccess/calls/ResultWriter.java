package com.evririo.lockscreen.dataaccess.calls;

/**
 * Stores a result, such as the one a {@link DataCall} delivered.
 *
 * @param <T> the stored type
 * @param <F> the failure type
 */
public interface ResultWriter<T, F extends Exception> {

    void put(T value) throws F;
}

/*
 * Holds a non-null value behind synchronized getter and setter methods.
 */
package com.evririo.lockscreen.plugins;

/**
 * Thread safe value holder
 */
public class ValueHolder<T> {
    private T value;

    public ValueHolder(T value) {
        // The Java assert runs only when assertions are enabled.
        assert value != null;

        this.value = value;
    }

    synchronized public T getValue() {
        return value;
    }

    synchronized public ValueHolder<T> setValue(T value) {
        assert value != null;

        this.value = value;
        // Returns the holder itself, so calls can be chained.
        return this;
    }
}

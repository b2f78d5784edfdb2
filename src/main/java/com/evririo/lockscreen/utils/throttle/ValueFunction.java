package com.evririo.lockscreen.utils.throttle;

/**
 * Just a Function declaration.
 */
public interface ValueFunction<F,T> extends com.google.common.base.Function<F, T> {
}

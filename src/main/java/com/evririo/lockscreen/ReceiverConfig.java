package com.evririo.lockscreen;

/**
 * Marker interface for receiver configuration objects.
 */

public interface ReceiverConfig {
}

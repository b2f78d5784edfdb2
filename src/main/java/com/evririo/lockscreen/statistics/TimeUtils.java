package com.evririo.lockscreen.statistics;

public class TimeUtils {
    /**
     * @return true if more than one second has passed since the given timestamp
     */
    public static boolean hasElapsedSecond(long timestamp) {
        // Strictly greater: exactly 1000 ms after the timestamp still returns false, 1001 ms
        // returns true.
        return System.currentTimeMillis() > timestamp + 1000;
    }
}

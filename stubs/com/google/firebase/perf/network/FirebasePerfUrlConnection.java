/*
 * Stand-in for Firebase Performance Monitoring (not served by any registry): network tracing of a
 * URLConnection. There is no performance service here, so the connection is returned as it is.
 */
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}

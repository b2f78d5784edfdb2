/*
 * Measures, for one URI, how long DNS resolution and a TCP connect take, and must run on a worker
 * thread. ping records the host, the resolved IP and both durations in milliseconds. It returns a
 * Ping even when a step fails, leaving null the fields of any step not reached.
 */
package com.evririo.lockscreen.utils.transport;

import android.net.Uri;
import android.support.annotation.WorkerThread;

import com.evririo.lockscreen.utils.KeepClass;
import com.evririo.lockscreen.utils.assertion.Assert;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

public class Ping implements KeepClass {

    /**
     * Connect timeout: an unreachable host ends the attempt after 15 seconds.
     */
    private static final int SOCKET_TIMEOUT_MILLIS = 15000;
    /**
     * Hostname
     */
    public final String host;
    /**
     * IP of the host
     */
    public final String ip;
    /**
     * DNS retrieval time
     */
    public final Long t1;
    /**
     * Connection time
     */
    public final Long t2;

    private Ping(final String host, final String ip, final Long dnsTimeMillis,
                 final Long connectTimeMillis) {
        this.host = host;
        this.ip = ip;
        this.t1 = dnsTimeMillis;
        this.t2 = connectTimeMillis;
    }

    @WorkerThread
    public static Ping ping(final String uriString) {
        Assert.assertWorkerThread();
        String host = uriString;
        String ip = null;
        Long dnsTimeMillis = null;
        Long connectTimeMillis = null;
        try {
            final Uri uri = Uri.parse(uriString);
            host = uri.getHost();
            final long dnsStart = now();
            final InetAddress address = InetAddress.getByName(host);
            ip = address.getHostAddress();
            final long connectStart = now();
            // DNS time ends where connect time starts, so both durations share the same nanoTime
            // reading.
            dnsTimeMillis = nanoToMilli(connectStart - dnsStart);
            int port = uri.getPort();
            // getPort returns -1 when the URI names no port, so port 80 is used.
            if (port == -1) {
                port = 80;
            }
            final Socket socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), SOCKET_TIMEOUT_MILLIS);
            socket.close();
            final long connectEnd = now();
            connectTimeMillis = nanoToMilli(connectEnd - connectStart);
        } catch (final Exception ignored) {
        }
        // Any exception is swallowed: if DNS fails, ip, t1 and t2 stay null; if only the connect
        // fails, t1 is set and t2 stays null.
        return new Ping(host, ip, dnsTimeMillis, connectTimeMillis);
    }

    private static long nanoToMilli(final long nano) {
        // The conversion truncates, so 1,999,999 ns becomes 1 ms.
        return TimeUnit.MILLISECONDS.convert(nano, TimeUnit.NANOSECONDS);
    }

    protected static long now() {
        return System.nanoTime();
    }
}

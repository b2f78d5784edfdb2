/*
 * Stand-in for Firebase Performance Monitoring (not served by any registry): network tracing of an OkHttp
 * call. There is no performance service here, so the call is only executed.
 */
package com.google.firebase.perf.network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

public class FirebasePerfOkHttpClient {

    public static Response execute(Call call) throws IOException {
        return call.execute();
    }
}

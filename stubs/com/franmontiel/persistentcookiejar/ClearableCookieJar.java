/*
 * Stand-in for PersistentCookieJar (com.franmontiel.persistentcookiejar, served by no registry that this build
 * uses): a cookie jar for OkHttp whose cookies are kept across process restarts.
 */
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}

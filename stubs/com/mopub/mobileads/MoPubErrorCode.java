/*
 * Stand-in for the MoPub SDK (not served by Maven Central): the error codes of a failed banner.
 */
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL,
    NETWORK_FAILURE,
    UNSPECIFIED
}

package com.evririo.lockscreen.utils;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.evririo.lockscreen.customization.handling.Verifiable;
import com.evririo.lockscreen.customization.handling.VerificationException;

/**
 * Checks of values from outside the app. The checks that take a name throw
 * {@link VerificationException} naming the value; {@link #checkNotNull(Object)} is a plain
 * programming check.
 */
public final class Preconditions {

    // prevent instantiating
    private Preconditions() {
    }

    /**
     * @return value
     * @throws NullPointerException if value is null
     */
    @NonNull
    public static <T> T checkNotNull(@Nullable T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return value;
    }

    @NonNull
    public static <T> T checkNotNull(@Nullable T value, String name) throws VerificationException {
        if (value == null) {
            throw new VerificationException("missing " + name);
        }
        return value;
    }

    @NonNull
    public static <T> T verify(@Nullable T value, String name) throws VerificationException {
        return checkNotNull(value, name);
    }

    @NonNull
    public static <T> T verifyNotNull(@Nullable T value, String name) throws VerificationException {
        return checkNotNull(value, name);
    }

    @NonNull
    public static String checkNotEmpty(@Nullable String value, String name) throws VerificationException {
        if (TextUtils.isEmpty(value)) {
            throw new VerificationException("missing " + name);
        }
        return value;
    }

    /**
     * @return value, after its own {@link Verifiable#verify()} where it has one
     */
    @NonNull
    public static <T> T checkValid(@Nullable T value, String name) throws VerificationException {
        checkNotNull(value, name);
        if (value instanceof Verifiable) {
            ((Verifiable) value).verify();
        }
        return value;
    }

    /**
     * @return the parsed value, which may be a plain path
     */
    @NonNull
    public static Uri parseUri(@Nullable String value, String name) throws VerificationException {
        return Uri.parse(checkNotEmpty(value, name));
    }

    /**
     * @return the parsed value, which has a scheme
     */
    @NonNull
    public static Uri parseValidUri(@Nullable String value, String name) throws VerificationException {
        final Uri uri = parseUri(value, name);
        if (TextUtils.isEmpty(uri.getScheme())) {
            throw new VerificationException("invalid " + name + ": " + value);
        }
        return uri;
    }

    @NonNull
    public static Uri checkUri(@Nullable String value, String name) throws VerificationException {
        return parseValidUri(value, name);
    }
}

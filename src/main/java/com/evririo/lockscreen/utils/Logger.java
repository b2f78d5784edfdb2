package com.evririo.lockscreen.utils;

import android.util.Log;

import java.util.Locale;

/**
 * The app's log: every message goes to {@link Log} under the caller's tag. The short names
 * ({@code d}, {@code i}, ...) and the long ones ({@code debug}, {@code info}, ...) are the same
 * levels; the format methods take a {@link String#format} pattern and its arguments.
 */
public final class Logger {

    // prevent instantiating
    private Logger() {
    }

    public static void v(String tag, String message) {
        Log.v(tag, message);
    }

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void d(String tag, String message, Throwable throwable) {
        Log.d(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void i(String tag, String message, Throwable throwable) {
        Log.i(tag, message, throwable);
    }

    public static void w(String tag, String message) {
        Log.w(tag, message);
    }

    public static void w(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void w(String tag, Throwable throwable) {
        Log.w(tag, throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void debug(String tag, String message) {
        d(tag, message);
    }

    public static void debug(String tag, String format, Object... args) {
        d(tag, format(format, args));
    }

    public static void info(String tag, String message) {
        i(tag, message);
    }

    public static void info(String tag, String message, Throwable throwable) {
        i(tag, message, throwable);
    }

    public static void warn(String tag, String message) {
        w(tag, message);
    }

    public static void warn(String tag, String message, Throwable throwable) {
        w(tag, message, throwable);
    }

    public static void warning(String tag, String message) {
        w(tag, message);
    }

    public static void warning(String tag, String message, Throwable throwable) {
        w(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        e(tag, message, throwable);
    }

    public static void log(String tag, String format, Object... args) {
        d(tag, format(format, args));
    }

    public static void logFormat(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void logFormatted(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void debugFormat(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void debugf(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void printf(String tag, String format, Object... args) {
        log(tag, format, args);
    }

    public static void logException(String tag, Throwable throwable) {
        e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        e(tag, message, throwable);
    }

    public static void logThrowable(String tag, Throwable throwable) {
        logException(tag, throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        e(tag, message, throwable);
    }

    public static void logWithArgs(String tag, String message, Throwable throwable) {
        e(tag, message, throwable);
    }

    private static String format(String format, Object... args) {
        return args.length == 0 ? format : String.format(Locale.US, format, args);
    }
}

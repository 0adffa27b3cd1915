/*
 * Small shared helpers: starting a HandlerThread and returning its Looper, handling null and empty
 * strings, argument checks that throw IllegalArgumentException, and propagate, which rethrows any
 * Throwable as an unchecked one.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.os.HandlerThread;
import android.os.Looper;

public class Common {
    public static Looper createLooper() {
        return createLooper("looper");
    }
    /**
     * Starts a new thread on every call; HandlerThread.getLooper blocks until that thread's looper
     * is ready, and the thread keeps running until the looper is quit.
     */
    public static Looper createLooper(String name) {
        final HandlerThread th = new HandlerThread(name);
        th.start();
        return th.getLooper();
    }
    /**
     * Turns "" into null and returns every other value, null included, unchanged.
     */
    public static String emptyToNull(String value) {
        return value == null || value.length() > 0 ? value : null;
    }
    public static <T> T or(T a, T b) {
        return a != null ? a : b;
    }
    /**
     * Never returns normally: Errors and RuntimeExceptions are rethrown as they are, and checked
     * exceptions are wrapped. Callers can therefore write throw propagate(e) to satisfy the
     * compiler.
     */
    public static RuntimeException propagate(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
    }
    public static void require(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }
    public static void require(boolean expression, String message) {
        if (!expression) {
            throw message != null
                ? new IllegalArgumentException(message)
                : new IllegalArgumentException();
        }
    }
}

/*
 * Small shared helpers: map lookup with a default, unchecked rethrowing of exceptions,
 * null-tolerant joining, quiet closing, argument checks and posting work to the main thread.
 * getOrDefault underlies get and ConfigLoader.getProperties, and propagate lets callers in this
 * package write "throw Utils.propagate(e)" for checked exceptions.
 */
package com.config;

import android.os.Handler;
import android.os.Looper;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import rx.exceptions.Exceptions;

public class Utils {
    public static <K, V> V get(Map<K, V> map, K key) {
        return getOrDefault(map, key, null);
    }

    /**
     * A key mapped to null returns null, not the default; only a missing key, null map or null key
     * gives the default. containsKey is consulted only for a null value, which avoids a second
     * lookup in the common case.
     */
    public static <K, V> V getOrDefault(Map<K, V> map, K key, V defaultValue) {
        if (map != null && key != null) {
            V value = map.get(key);
            if (value != null || map.containsKey(key)) return value;
        }

        return defaultValue;
    }

    public static RuntimeException propagate(Throwable t) {
        // RxJava's Exceptions.propagate rethrows unchecked exceptions as they are and wraps
        // checked ones in RuntimeException, so this method never returns normally.
        throw Exceptions.propagate(t);
    }

    public static String toStringOrEmpty(Object value) {
        return value != null ? value.toString() : "";
    }

    /**
     * A null iterable gives "", and null separators or items become empty text. Example: join(",",
     * [1, null, 2]) gives "1,,2".
     */
    public static String join(Object separator, Iterable<?> items) {
        if (items == null) return "";

        StringBuilder result = new StringBuilder();
        String sep = toStringOrEmpty(separator);
        boolean first = true;

        for (Object value : items) {
            if (!first) result.append(sep);
            first = false;
            result.append(toStringOrEmpty(value));
        }

        return result.toString();
    }

    @SafeVarargs
    public static <T> String join(Object separator, T... items) {
        return join(separator, Arrays.asList(items));
    }

    public static void closeQuietly(Closeable closeable) {
        // Only IOException from close is swallowed; a null argument does nothing.
        if (closeable != null) try {
            closeable.close();
        } catch (IOException e) {
            // ignore
        }
    }

    public static void postToMainThread(Runnable action) {
        checkArgument(action != null, "runnable == null");
        postOrThrow(action);
    }

    public static void checkArgument(boolean condition, String message) {
        if (!condition) throw message != null ? new IllegalArgumentException(message) : new IllegalArgumentException();
    }

    private static void postOrThrow(Runnable action) {
        // Handler.post returns false when the main looper is quitting; this turns that into an
        // IllegalStateException instead of silently dropping the action.
        if (!new Handler(Looper.getMainLooper()).post(action)) throw new IllegalStateException("Failed to post runnable");
    }
}

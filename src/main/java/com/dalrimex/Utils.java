/*
 * Static helpers shared by the support classes: argument checks, rethrowing checked exceptions as
 * unchecked ones, converting key/value arrays into maps, and posting work to a Handler bound to
 * the main looper.
 */
package com.dalrimex;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;

import java.util.Map;
import java.util.concurrent.Callable;

public class Utils {
    /** Handler for main thread */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static <T> T callOrThrow(final Callable<T> callable) {
        try {
            return callable.call();
        }
        catch (Exception e) {
            // propagate always throws, so this throw only satisfies the compiler; Errors and
            // RuntimeExceptions escape unchanged and checked exceptions are wrapped.
            throw Utils.propagate(e);
        }
    }

    public static RuntimeException propagate(final Throwable throwable) {
        if (throwable instanceof Error) {
            throw ((Error) throwable);
        }
        else if (throwable instanceof RuntimeException) {
            throw ((RuntimeException) throwable);
        }
        else {
            throw new RuntimeException(throwable);
        }
    }

    public static String toStringOrEmpty(final Object obj) {
        final String result;
        if (obj != null) {
            result = obj.toString();
        }
        else {
            result = "";
        }
        return result;
    }

    @SafeVarargs
    public static <T> Map<T, T> toMap(final T ... arr) {
        // The low bit of an odd length is 1, so a trailing key with no value is rejected before
        // any map is built.
        checkArgument((arr.length & 1) == 0, "arr.length must be even");

        final Map<T, T> result = new ArrayMap<>();

        for (int i = 0; i < arr.length; i += 2) {
            // A repeated key keeps the value of its last occurrence.
            result.put(arr[i], arr[i + 1]);
        }

        return result;
    }

    public static void postToMainThread(final Runnable runnable) {
        checkArgument(runnable != null, "runnable == null");

        // Handler.post returns false when the main looper is quitting, and that case is turned
        // into an IllegalStateException rather than a silently dropped task.
        final boolean success = mainHandler.post(runnable);
        if (!success) {
            throw new IllegalStateException("Failed to post runnable");
        }
    }

    public static void checkArgument(final boolean expression, final String errorMessage) {
        if (!expression) {
            final IllegalArgumentException cause;

            if (errorMessage != null) {
                cause = new IllegalArgumentException(errorMessage);
            } else {
                cause = new IllegalArgumentException();
            }

            throw cause;
        }
    }
}

/*
 * Static helpers that fix the category and result for common YLogger lines. CTOR and METHOD record
 * the calling method's name and all arguments, and PLUGIN and ASYNC lines go out at debug. The
 * Throwable helpers reach YLogger's package-private overloads.
 */
package com.nordanix.plugins.gluanalytics.util.log;

import java.util.Arrays;

/** Log lines for the usual moments: a constructor or method entered, an error, an async operation. */
public class YLoggers {
    private YLoggers() {
    }

    public static void ctor(YLogger log, Object... args) {
        // deepToString prints nested arrays by content, so ctor(log, 1, new int[] {2}) logs
        // args=[1, [2]].
        log.d("CTOR", caller(), null, "args", Arrays.deepToString(args));
    }

    public static void method(YLogger log, Object... args) {
        log.d("METHOD", caller(), null, "args", Arrays.deepToString(args));
    }

    public static void error(YLogger log, Throwable t, String category, String event, Object... keyValues) {
        log.e(t, category, event, keyValues);
    }

    public static void warn(YLogger log, Throwable t, String category, String event, Object... keyValues) {
        log.w(t, category, event, keyValues);
    }

    public static void pluginVersion(YLogger log, String pluginName, String version) {
        log.d("PLUGIN", "VERSION", null, "name", pluginName, "v", version);
    }

    public static void beginAsync(YLogger log, String operation, Object... keyValues) {
        log.d("ASYNC", operation, "BEGIN", keyValues);
    }

    public static void endAsync(YLogger log, String operation, Object... keyValues) {
        log.d("ASYNC", operation, "END", keyValues);
    }

    public static void failAsync(YLogger log, Throwable t, String operation, Object... keyValues) {
        // The FAIL marker is joined onto the event, because these overloads take no result.
        log.e(t, "ASYNC", operation + " FAIL", keyValues);
    }

    /** The name of the method that called into this class. */
    private static String caller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        // Frame 0 is caller itself, 1 is the ctor or method helper, and 2 is that helper's caller;
        // a stack of fewer than three frames gives ?.
        return stack.length > 2 ? stack[2].getMethodName() : "?";
    }
}

/*
 * Wraps an SLF4J Logger, and each method checks that its level is on before format builds the
 * line, so a disabled level costs no string building. The Throwable overloads are package-private
 * and are used through YLoggers; they pass a null result and give the exception to SLF4J alongside
 * the line.
 */
package com.nordanix.plugins.gluanalytics.util.log;

import org.slf4j.Logger;

/**
 * A structured logger: each line is {@code CATEGORY EVENT RESULT k=v ...}. The result may be null;
 * the arguments after it alternate key and value.
 */
public class YLogger {
    private final Logger mLogger;

    YLogger(Logger logger) {
        mLogger = logger;
    }

    public void d(String category, String event, String result, Object... keyValues) {
        if (mLogger.isDebugEnabled()) {
            mLogger.debug(format(category, event, result, keyValues));
        }
    }

    public void w(String category, String event, String result, Object... keyValues) {
        if (mLogger.isWarnEnabled()) {
            mLogger.warn(format(category, event, result, keyValues));
        }
    }

    public void e(String category, String event, String result, Object... keyValues) {
        if (mLogger.isErrorEnabled()) {
            mLogger.error(format(category, event, result, keyValues));
        }
    }

    void w(Throwable t, String category, String event, Object... keyValues) {
        if (mLogger.isWarnEnabled()) {
            mLogger.warn(format(category, event, null, keyValues), t);
        }
    }

    void e(Throwable t, String category, String event, Object... keyValues) {
        if (mLogger.isErrorEnabled()) {
            mLogger.error(format(category, event, null, keyValues), t);
        }
    }

    /**
     * Example: format("NET", "GET", null, "url", "x", "code") gives "NET GET url=x code=", because
     * the null result is skipped and an odd last key gets an empty value; a null keyValues array
     * adds no pairs.
     */
    static String format(String category, String event, String result, Object... keyValues) {
        // String.valueOf turns a null category into the text null instead of throwing.
        StringBuilder line = new StringBuilder(String.valueOf(category));
        if (event != null) {
            line.append(' ').append(event);
        }
        if (result != null) {
            line.append(' ').append(result);
        }
        for (int i = 0; keyValues != null && i < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=');
            line.append(i + 1 < keyValues.length ? keyValues[i + 1] : "");
        }
        return line.toString();
    }
}

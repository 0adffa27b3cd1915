/*
 * Builds a YLogger around the SLF4J logger named for the given class.
 */
package com.nordanix.plugins.gluanalytics.util.log;

import org.slf4j.LoggerFactory;

public class YLoggerFactory {
    private YLoggerFactory() {
    }

    public static YLogger getLogger(Class<?> cls) {
        return new YLogger(LoggerFactory.getLogger(cls));
    }
}

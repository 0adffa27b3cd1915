// Stand-in for the expansion-file downloader library (com.aoeu): the global switch for its logging.
package com.aoeu;

public class LogConfig {
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        LogConfig.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}

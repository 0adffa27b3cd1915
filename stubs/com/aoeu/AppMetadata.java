// Stand-in for the expansion-file downloader library's helpers (com.aoeu): the launcher's meta-data and log.
package com.aoeu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public final class AppMetadata {
    public static boolean developmentBuild;
    public static boolean loggingEnabled;

    public static final Logger log = new Logger();

    private AppMetadata() {
    }

    /** The application's meta-data value as a String, whatever type aapt stored; null when absent. */
    public static String getMetadata(Context ctx, String key) {
        try {
            Bundle metaData = ctx.getPackageManager()
                    .getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData == null || !metaData.containsKey(key)) {
                return null;
            }
            return String.valueOf(metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Writes to logcat while LogConfig is enabled. */
    public static final class Logger {
        public void i(String tag, String msg) {
            if (LogConfig.isEnabled()) Log.i(tag, msg);
        }

        public void i(String tag, String msg, Throwable t) {
            if (LogConfig.isEnabled()) Log.i(tag, msg, t);
        }

        public void w(String tag, String msg) {
            if (LogConfig.isEnabled()) Log.w(tag, msg);
        }

        public void w(String tag, String msg, Throwable t) {
            if (LogConfig.isEnabled()) Log.w(tag, msg, t);
        }

        public void e(String tag, String msg) {
            if (LogConfig.isEnabled()) Log.e(tag, msg);
        }
    }
}

// Stand-in for the expansion-file downloader library (com.aoeu): OBB paths, checks and formatting.
package com.aoeu;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ObbUtils {
    /** The string state_<name> for each download state number. */
    private static final String[] STATES = {
            "unknown", "idle", "fetching_url", "connecting", "downloading", "completed",
            "paused_network_unavailable", "paused_by_request", "paused_wifi_disabled", "paused_wifi_unavailable",
            "paused_wifi_disabled", "paused_wifi_unavailable", "paused_roaming", "paused_network_setup_failure",
            "paused_sdcard_unavailable", "failed_unlicensed", "failed_fetching_url", "failed_sdcard_full",
            "failed_cancelled", "failed"
    };

    public static String getStatusString(int state, Context ctx) {
        String name = "state_" + STATES[state >= 0 && state < STATES.length ? state : 0];
        return ctx.getString(ctx.getResources().getIdentifier(name, "string", ctx.getPackageName()));
    }

    /**
     * The same directory com.config.AppFiles reads the OBB from: getObbDir(), or where it lies on shared
     * storage while the platform gives none.
     */
    public static String getObbDirectory(Context ctx) {
        File dir = ctx.getObbDir();
        return dir != null ? dir.getAbsolutePath()
                : new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName()).getPath();
    }

    public static String getObbFilePath(Context ctx, String fileName) {
        return new File(getObbDirectory(ctx), fileName).getPath();
    }

    /** True when the file exists with the given size; a file of another size is deleted if asked. */
    public static boolean checkObbFile(Context ctx, String fileName, long fileSize, boolean deleteOnMismatch) {
        File file = new File(getObbFilePath(ctx, fileName));
        if (file.length() == fileSize && file.isFile()) {
            return true;
        }
        if (deleteOnMismatch) {
            file.delete();
        }
        return false;
    }

    /** Kilobytes per second from bytes per millisecond. */
    public static String formatSpeed(float bytesPerMs) {
        return String.format(Locale.US, "%.2f", bytesPerMs * 1000 / 1024);
    }

    /** "HH:mm" from an hour on, "mm:ss" below. */
    public static String formatTimeRemaining(long ms) {
        SimpleDateFormat format = new SimpleDateFormat(ms >= 3600000 ? "HH:mm" : "mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    public static String formatFraction(long done, long total) {
        return String.format(Locale.US, "%.2fMB/%.2fMB", done / 1048576f, total / 1048576f);
    }
}

// Stand-in for the expansion-file downloader library (com.aoeu): OBB paths, checks and formatting.
package com.aoeu;

import android.content.Context;

import java.io.File;

public class ObbUtils {
    public static String getStatusString(int state, Context ctx) {
        return "";
    }

    public static String getObbDirectory(Context ctx) {
        return ctx.getObbDir().getAbsolutePath();
    }

    public static String getObbFilePath(Context ctx, String fileName) {
        return new File(ctx.getObbDir(), fileName).getPath();
    }

    public static boolean checkObbFile(Context ctx, String fileName, long fileSize, boolean deleteOnMismatch) {
        return false;
    }

    public static String formatSpeed(float bytesPerMs) {
        return "";
    }

    public static String formatTimeRemaining(long ms) {
        return "";
    }

    public static String formatFraction(long done, long total) {
        return "";
    }
}

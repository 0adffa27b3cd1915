// Stand-in for the expansion-file downloader library (com.aoeu): starts the download service when needed.
package com.aoeu;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class ServiceStarter {
    public static ServiceConnector createConnector(DownloaderClient client, Class<?> serviceClass) {
        return new ServiceConnector(client, serviceClass);
    }

    /**
     * The launcher asks only when its expansion file is missing or invalid, so the download is always
     * required: starts the service and returns 2 (0 would be "no download required").
     */
    public static int startIfRequired(Context ctx, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        ctx.startService(new Intent(ctx, serviceClass));
        return 2;
    }
}

// Stand-in for the expansion-file downloader library (com.aoeu): starts the download service when needed.
package com.aoeu;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

public class ServiceStarter {
    public static ServiceConnector createConnector(DownloaderClient client, Class<?> serviceClass) {
        return new ServiceConnector();
    }

    /** 0: no download required, 2: the download was started. */
    public static int startIfRequired(Context ctx, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        return 0;
    }
}

package com.google.android.vending.expansion.downloader_impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The expansion-file download service that DownloaderActivity starts and binds. */
public class GDownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

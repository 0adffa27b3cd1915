// Stand-in for the expansion-file downloader library (com.aoeu): the download service's callbacks to its client.
package com.aoeu;

import android.os.Messenger;

public interface DownloaderClient {
    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}

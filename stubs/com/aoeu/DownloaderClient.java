// Stand-in for the expansion-file downloader library (com.aoeu): the download service's callbacks to its client.
package com.aoeu;

import android.os.Messenger;

public interface DownloaderClient {
    /** Download states, numbered as the launcher reads them. */
    int STATE_IDLE = 1;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_NETWORK_UNAVAILABLE = 6;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    int STATE_FAILED_FETCHING_URL = 16;
    int STATE_FAILED = 19;

    /** Messages to the client's Messenger: the state in arg1, or the progress under EXTRA_PROGRESS. */
    int MSG_STATE_CHANGED = 10;
    int MSG_PROGRESS = 11;
    String EXTRA_PROGRESS = "progress";

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}

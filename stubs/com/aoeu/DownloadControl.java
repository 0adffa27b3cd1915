// Stand-in for the expansion-file downloader library (com.aoeu): the client's handle on the download service.
package com.aoeu;

import android.os.Messenger;

public interface DownloadControl {
    /** setNetworkOptions flag: download over cellular too. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    /** Messages to the service's Messenger (MSG_NETWORK_OPTIONS carries the flags in arg1, MSG_CLIENT the replyTo). */
    int MSG_PAUSE = 1;
    int MSG_RESUME = 2;
    int MSG_NETWORK_OPTIONS = 3;
    int MSG_CLIENT = 4;

    void resumeDownload();

    void pauseDownload();

    void setNetworkOptions(int flags);

    void setMessenger(Messenger clientMessenger);
}

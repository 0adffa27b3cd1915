// Stand-in for the expansion-file downloader library (com.aoeu): the client's handle on the download service.
package com.aoeu;

import android.os.Messenger;

public interface DownloadControl {
    /** setNetworkOptions flag: download over cellular too. */
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void resumeDownload();

    void pauseDownload();

    void setNetworkOptions(int flags);

    void setMessenger(Messenger clientMessenger);
}

// Stand-in for the expansion-file downloader library (com.aoeu): a DownloadControl over the service's Messenger.
package com.aoeu;

import android.os.Messenger;

public class MessengerStubFactory {
    public static DownloadControl fromMessenger(Messenger serviceMessenger) {
        return null;
    }
}

// Stand-in for the expansion-file downloader library (com.aoeu): the client side of the download service.
package com.aoeu;

import android.content.Context;
import android.os.Messenger;

public class ServiceConnector {
    public void register(Context ctx) {
    }

    public void unregister(Context ctx) {
    }

    public Messenger getMessenger() {
        return null;
    }
}

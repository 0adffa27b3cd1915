// Stand-in for the expansion-file downloader library (com.aoeu): a DownloadControl over the service's Messenger.
package com.aoeu;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MessengerStubFactory {
    /** Each call becomes one Message to the service. */
    public static DownloadControl fromMessenger(final Messenger serviceMessenger) {
        return new DownloadControl() {
            @Override
            public void resumeDownload() {
                send(Message.obtain(null, MSG_RESUME));
            }

            @Override
            public void pauseDownload() {
                send(Message.obtain(null, MSG_PAUSE));
            }

            @Override
            public void setNetworkOptions(int flags) {
                send(Message.obtain(null, MSG_NETWORK_OPTIONS, flags, 0));
            }

            @Override
            public void setMessenger(Messenger clientMessenger) {
                Message msg = Message.obtain(null, MSG_CLIENT);
                msg.replyTo = clientMessenger;
                send(msg);
            }

            private void send(Message msg) {
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    AppMetadata.log.w("MessengerStubFactory", "download service is gone", e);
                }
            }
        };
    }
}

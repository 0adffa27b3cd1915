// Stand-in for the expansion-file downloader library (com.aoeu): the client side of the download service.
package com.aoeu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

/** Binds to the service and turns its Messages into DownloaderClient calls on the main thread. */
public class ServiceConnector {
    private final DownloaderClient client;
    private final Class<?> serviceClass;
    private final Messenger messenger;
    private boolean registered;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            client.onServiceConnected(new Messenger(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    ServiceConnector(final DownloaderClient client, Class<?> serviceClass) {
        this.client = client;
        this.serviceClass = serviceClass;
        messenger = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == DownloaderClient.MSG_STATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                } else if (msg.what == DownloaderClient.MSG_PROGRESS) {
                    Bundle data = msg.getData();
                    data.setClassLoader(DownloadProgressInfo.class.getClassLoader());
                    client.onDownloadProgress((DownloadProgressInfo) data.getParcelable(DownloaderClient.EXTRA_PROGRESS));
                }
            }
        });
    }

    public void register(Context ctx) {
        if (!registered) {
            registered = ctx.bindService(new Intent(ctx, serviceClass), connection, Context.BIND_AUTO_CREATE);
        }
    }

    /** Harmless when not registered. */
    public void unregister(Context ctx) {
        if (registered) {
            registered = false;
            ctx.unbindService(connection);
        }
    }

    public Messenger getMessenger() {
        return messenger;
    }
}

/*
 * Downloads one expansion file on a worker thread while reporting to a client over a Messenger.
 * onStartCommand and a resume message both lead to download(), which checks the network and the
 * cellular flag before starting fetch on a new thread. fetch continues an existing partial file
 * with a Range request when the server allows it, and passes state and progress through the
 * synchronized setState and setProgress. Those two record the latest values and send them to the
 * last client registered with MSG_CLIENT. The main-thread handler and the worker share paused and
 * flags as volatiles, while client, state and progress are changed under the service's lock.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import com.aoeu.AppMetadata;
import com.aoeu.DownloadControl;
import com.aoeu.DownloadProgressInfo;
import com.aoeu.DownloaderClient;
import com.aoeu.ObbUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The expansion-file download service that DownloaderActivity starts and binds. It downloads the main
 * OBB (meta-data OBB_MAIN_FILENAME) from <app services>/<file name> into the OBB path, and reports its
 * states and progress to the client that sent its Messenger. Over cellular it waits for the client's
 * FLAGS_DOWNLOAD_OVER_CELLULAR. There is no licence check: the file's URL comes from the setting.
 */
public class GDownloaderService extends Service {
    private static final String TAG = "GDownloaderService";

    /**
     * Messages are handled on the main looper. A pause only sets the flag that the worker checks
     * between reads. A resume clears it and calls download, which returns at once if a worker is
     * still alive. Network options replace flags with arg1 but do not restart anything by
     * themselves.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloadControl.MSG_PAUSE:
                    paused = true;
                    break;
                case DownloadControl.MSG_RESUME:
                    paused = false;
                    download();
                    break;
                case DownloadControl.MSG_NETWORK_OPTIONS:
                    flags = msg.arg1;
                    break;
                case DownloadControl.MSG_CLIENT:
                    setClient(msg.replyTo);
                    break;
            }
        }
    });

    private volatile boolean paused;
    private volatile int flags;
    private Messenger client;
    /**
     * Starts idle and holds the last state reported, which setClient replays to each new client.
     */
    private int state = DownloaderClient.STATE_IDLE;
    private DownloadProgressInfo progress;
    /**
     * The last thread started. The alive test in download keeps two workers from writing the same
     * file.
     */
    private Thread worker;

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        download();
        return START_NOT_STICKY;
    }

    /** Starts the download unless it is running or the network does not allow it. */
    private void download() {
        if (worker != null && worker.isAlive()) {
            return;
        }
        NetworkInfo network = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // With no connected network nothing starts; only a later start request or resume tries
        // again.
        if (network == null || !network.isConnected()) {
            setState(DownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE);
            return;
        }
        // Any non-Wi-Fi type, not only mobile, needs the cellular flag.
        if (network.getType() != ConnectivityManager.TYPE_WIFI
                && (flags & DownloadControl.FLAGS_DOWNLOAD_OVER_CELLULAR) == 0) {
            setState(DownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
            return;
        }
        String fileName = AppMetadata.getMetadata(this, "OBB_MAIN_FILENAME");
        if (fileName == null) {
            fileName = "main.obb";
        }
        final File file = new File(ObbUtils.getObbFilePath(this, fileName));
        // With app services U and the default name, the URL is U/main.obb.
        final String url = DownloaderActivity.appServices(this) + "/" + fileName;
        setState(DownloaderClient.STATE_CONNECTING);
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                fetch(url, file);
            }
        });
        worker.start();
    }

    /** On the worker: fetches url into file, going on from a part that a pause left when the server allows. */
    private void fetch(String url, File file) {
        AppMetadata.log.i(TAG, "Downloading " + url + " to " + file);
        try {
            file.getParentFile().mkdirs();
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            if (file.length() > 0) {
                // With 1000 bytes already on disk this asks for "bytes=1000-". A 206 reply appends
                // and counts from 1000; a 200 reply overwrites and counts from 0.
                conn.setRequestProperty("Range", "bytes=" + file.length() + "-");
            }
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                AppMetadata.log.w(TAG, "Download failed: HTTP " + code);
                setState(DownloaderClient.STATE_FAILED_FETCHING_URL);
                return;
            }
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            long done = append ? file.length() : 0;
            // 1000 bytes held plus 9000 remaining gives a total of 10000.
            long total = done + conn.getContentLengthLong();
            long start = SystemClock.elapsedRealtime();
            long startDone = done;
            setState(DownloaderClient.STATE_DOWNLOADING);

            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file, append);
            try {
                byte[] buffer = new byte[16384];
                int read;
                // paused is checked before each read, so a pause takes effect after the current
                // buffer is written. The part already written stays for a later Range request.
                while (!paused && (read = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Bytes per millisecond over this connection only; Math.max keeps the first
                    // millisecond from dividing by zero. Remaining time is in ms: 9000 bytes left
                    // at 3 bytes/ms gives 3000.
                    float speed = (done - startDone) / (float) Math.max(1, SystemClock.elapsedRealtime() - start);
                    if (total > 0) {
                        setProgress(new DownloadProgressInfo(total, done, (long) ((total - done) / speed), speed));
                    }
                }
            } finally {
                in.close();
                out.close();
                conn.disconnect();
            }
            if (paused) {
                setState(DownloaderClient.STATE_PAUSED_BY_REQUEST);
                return;
            }
            setState(DownloaderClient.STATE_COMPLETED);
            stopSelf();
        } catch (IOException e) {
            AppMetadata.log.w(TAG, "Download failed", e);
            setState(DownloaderClient.STATE_FAILED);
        }
    }

    /** A new client gets the current state and progress at once. */
    private synchronized void setClient(Messenger client) {
        // Replaces any earlier client. The new one gets the current state, then the last progress
        // if there is one.
        this.client = client;
        send(Message.obtain(null, DownloaderClient.MSG_STATE_CHANGED, state, 0));
        if (progress != null) {
            setProgress(progress);
        }
    }

    private synchronized void setState(int state) {
        AppMetadata.log.i(TAG, "Download state " + state);
        this.state = state;
        send(Message.obtain(null, DownloaderClient.MSG_STATE_CHANGED, state, 0));
    }

    private synchronized void setProgress(DownloadProgressInfo progress) {
        // Kept so that a client registering later gets it too.
        this.progress = progress;
        Message msg = Message.obtain(null, DownloaderClient.MSG_PROGRESS);
        msg.getData().putParcelable(DownloaderClient.EXTRA_PROGRESS, progress);
        send(msg);
    }

    private void send(Message msg) {
        if (client != null) {
            try {
                client.send(msg);
            } catch (RemoteException e) {
                // A client that can no longer be reached is dropped, and sends are skipped until a
                // new MSG_CLIENT arrives.
                client = null;
            }
        }
    }
}

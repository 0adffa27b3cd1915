/*
 * Runs one download per intent on the IntentService worker thread: it streams the URL into a
 * sibling ".part" file, then renames that file onto the target path. Any IO failure deletes the
 * partial file and is only logged.
 */
package com.nordanix.plugins.anotificationmanager;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a notification's image (DOWNLOAD_INTO_FILE: "dataURL" into "dataPath") off the main
 * thread. The file appears only once whole, so the receiver never shows a part of an image.
 */
public class DownloaderService extends IntentService {

	private static final String TAG = "ateam.anotificationmanager.DownloaderService";

	public DownloaderService() {
		super("DownloaderService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Other actions, and a null intent, are ignored.
		if (intent == null || !"DOWNLOAD_INTO_FILE".equals(intent.getAction())) {
			return;
		}
		String url = intent.getStringExtra("dataURL");
		File file = new File(intent.getStringExtra("dataPath"));
		File part = new File(file.getPath() + ".part");
		try {
			InputStream in = new URL(url).openStream();
			OutputStream out = new FileOutputStream(part);
			try {
				byte[] buffer = new byte[8192];
				// The loop ends when read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			// A failed rename is treated as an IO failure, so the catch below removes the partial
			// file.
			if (!part.renameTo(file)) {
				throw new IOException("Cannot rename " + part + " to " + file);
			}
			ANotificationManager.log(TAG, "Downloaded " + url + " into " + file);
		} catch (IOException e) {
			part.delete();
			ANotificationManager.log(TAG, "Download of " + url + " failed", e);
		}
	}
}

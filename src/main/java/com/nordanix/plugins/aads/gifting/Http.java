package com.nordanix.plugins.aads.gifting;

import android.content.Context;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.nordanix.plugins.asocial.util.Common;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a request to the gifting server on a thread of its own and calls back once, on that thread,
 * with the answer's body, or null when there is no answer.
 */
public class Http
{
	public interface CallBack
	{
		public void done(String response);
	}

	public void Query(final String url, final String postData, final CallBack callBack, Context context)
	{
		// Each query gets a new thread; there is no pool and no limit.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Stays null on any code other than 200 and on any exception, so done cannot tell
				// the two apart.
				String body = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/json");
					OutputStream out = connection.getOutputStream();
					out.write(Common.str(postData).getBytes(Charsets.UTF_8));
					out.close();
					// Only HTTP 200 counts; other 2xx codes also give null.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						body = CharStreams.toString(new InputStreamReader(connection.getInputStream(), Charsets.UTF_8));
					}
					connection.disconnect();
				} catch (Exception e) {
					// Errors are logged, not thrown, so the callback below still runs.
					YLoggers.error(Gifting.log, e, "HTTP", "POST", "v", url);
				}
				// Outside the try, so done is called exactly once per query whether or not the
				// request worked.
				callBack.done(body);
			}
		}).start();
	}
}

/*
 * Bridges Chartboost calls for a Unity host. The constructor subscribes a receiver to the
 * installer's key-down, key-up and resume broadcasts on a local event bus, keyed by this instance,
 * and destroy tears Chartboost down and unsubscribes. Key broadcasts carry a "handled" extra that
 * is shared across subscribers: a receiver that finds it already true does nothing. show and
 * onBackPressed forward directly to ChartboostGlu, the latter on the UI thread.
 */
package com.nordanix.plugins.aads.unity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.chartboost.ChartboostGlu;
import com.nordanix.plugins.aads.util.Common;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.aads.util.Subscriber;

public class UnityChartboost
{
    public UnityChartboost(AAdsPlatformEnvironment platformEnvironment)
    {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_RESUME");
        // This instance is the subscription key, and destroy passes the same key to unsubscribe.
        LocalBroadcastManagerEventBus.getInstance(platformEnvironment.getCurrentActivity()).subscribe(this,
                new ChartboostBroadcastReceiver(), intentFilter);
    }

    public void destroy()
    {
        ChartboostGlu.destroy();

        LocalBroadcastManagerEventBus.getInstance().unsubscribe(this);
    }

    public void show(String location)
    {
        ChartboostGlu.show(location);
    }

    public void onBackPressed()
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                ChartboostGlu.onBackPressed();
            }
        };

        // The back press reaches ChartboostGlu through Common.runOnUIThread rather than on the
        // caller's thread.
        Common.runOnUIThread(r);
    }

    /**
     * Static, so it holds no reference to the UnityChartboost that subscribed it; all its work
     * goes through ChartboostGlu's static methods.
     */
    private static class ChartboostBroadcastReceiver
            implements Subscriber
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_RESUME"))
            {
                ChartboostGlu.onResume(context);
            }
            else if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")
                    || TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN"))
            {
                // A key event that another subscriber already marked as handled is ignored; a
                // missing extra counts as not handled.
                boolean handled = intent.getBooleanExtra("handled", false);
                if (!handled)
                {
                    // If the broadcast omits them, keyCode falls back to 0 and the event may be
                    // null; both are passed to Chartboost unchecked.
                    int keyCode = intent.getIntExtra("keyCode", 0);
                    KeyEvent event = intent.getParcelableExtra("keyEvent");

                    if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP"))
                    {
                        handled = ChartboostGlu.onKeyUp(context, keyCode, event);
                    }
                    else
                    {
                        handled = ChartboostGlu.onKeyDown(context, keyCode, event);
                    }

                    if (handled)
                    {
                        // The flag is only ever set to true here and never cleared. It is written
                        // onto the received Intent, so later readers of that object see that
                        // Chartboost consumed the key.
                        intent.putExtra("handled", true);
                    }
                }
            }
        }
    }
}

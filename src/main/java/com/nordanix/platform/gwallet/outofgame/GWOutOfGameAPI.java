/*
 * Passes out-of-game notification requests to native code through one shared instance.
 * getOutOfGameNotifications stores the caller's handler and then starts the native fetch.
 * handleOutOfGameNotificationsResponse hands a response code and notification array to that stored
 * handler, so it must run after a request has set one.
 */
package com.nordanix.platform.gwallet.outofgame;

import android.content.Context;

import com.nordanix.platform.gwallet.GWallet;

public class GWOutOfGameAPI
{
    public static final String TAG = "GWOutOfGameAPI";

    private GWNotificationHandler clientCallback;

    private native void getOutOfGameNotificationsImpl(Context context, String userGcid, String userAlias, String userEmail);

    private native void HandleUpdate(Context context, long notificationId);

    private GWOutOfGameAPI ( ){
        
        // Touches the GWallet instance when this singleton is built; the returned value is not
        // kept.
        GWallet.getInstance();
        
    }

    private static class InstanceHolder
    {
        public static GWOutOfGameAPI instance = new GWOutOfGameAPI();
    }

    public static GWOutOfGameAPI getInstance()
    {
        return InstanceHolder.instance;
    }

    public void getOutOfGameNotifications(Context context, String userGcid, String userAlias, String userEmail, GWNotificationHandler handler)
    {
        // Each call replaces the handler, so only the latest caller receives responses.
        clientCallback = handler;
        getOutOfGameNotificationsImpl(context, userGcid, userAlias, userEmail);
    }

    public void handleOutOfGameNotificationsResponse(int responseCode, GWNotification[] notifications)
    {
        // clientCallback is null if no request has been made yet.
        clientCallback.outOfGameNotificationCallback(responseCode, notifications);
    }

    public void handleUpdate( Context context, long notificationID ){
        HandleUpdate( context, notificationID );
    }
}

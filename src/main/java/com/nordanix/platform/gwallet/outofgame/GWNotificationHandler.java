package com.nordanix.platform.gwallet.outofgame;

/**
 * The caller's side of GWOutOfGameAPI.getOutOfGameNotifications: receives the player's
 * notifications and GWallet's response code.
 */
public interface GWNotificationHandler
{
    void outOfGameNotificationCallback(int responseCode, GWNotification[] notifications);
}

/*
 * Forwards notification-count changes to a Unity game object by name, calling its
 * "OnCustomerSupportNotificationCountChanged" method with the count as a decimal string.
 */
package com.dalrimex;

import static com.dalrimex.Utils.checkArgument;

import com.unity3d.player.UnityPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unity callbacks for {@link CustomerSupport}.
 *
 */
public class UnityCustomerSupportCallbacks implements CustomerSupport.NotificationCallback {
    /** Logger */
    private final Logger log = LoggerFactory.getLogger("com.nordanix.plugins.acustomersupport.UnityCustomerSupportCallbacks");

    /** Game object */
    private final String gameObject;

    public UnityCustomerSupportCallbacks(final String gameObject) {
        checkArgument(gameObject != null, "gameObject == null");

        this.gameObject = gameObject;
    }

    @Override
    public void onCountChanged(final int count) {
        log.trace("onNotificationReceived({})", count);

        // UnitySendMessage accepts only string arguments, so a count of 3 is sent as "3".
        UnityPlayer.UnitySendMessage(
                gameObject,
                "OnCustomerSupportNotificationCountChanged",
                String.valueOf(count));
    }
}

// Stand-in for the native GWallet library and GWallet's server, which can't be had here: a Robolectric
// shadow of GWOutOfGameAPI's two native methods. It answers a player's request with the notifications
// a run or test gave for that player, leaving out those marked handled.
package com.nordanix.platform.gwallet.outofgame;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Implements(GWOutOfGameAPI.class)
public class ShadowGWOutOfGameAPI {
    private static final Map<String, List<GWNotification>> notifications = new HashMap<String, List<GWNotification>>();
    private static final Map<String, Integer> codes = new HashMap<String, Integer>();
    private static final Set<Long> handled = new HashSet<Long>();

    @RealObject
    private GWOutOfGameAPI api;

    /**
     * Gives the player's notifications, each as GWNotification's fields ("m_id=1;m_message=Hello"), and
     * the response code to answer with. A player given nothing gets no notifications and code 0.
     */
    public static void give(String userGcid, int responseCode, String... entries) throws ReflectiveOperationException {
        List<GWNotification> list = new ArrayList<GWNotification>();
        for (String entry : entries) {
            GWNotification notification = new GWNotification();
            for (String pair : entry.split(";")) {
                String[] field = pair.split("=", 2);
                Field f = GWNotification.class.getField(field[0].trim());
                f.set(notification, f.getType() == int.class ? Integer.valueOf(field[1])
                        : f.getType() == long.class ? (Object) Long.valueOf(field[1]) : field[1]);
            }
            list.add(notification);
        }
        notifications.put(userGcid, list);
        codes.put(userGcid, responseCode);
    }

    @Implementation
    protected void getOutOfGameNotificationsImpl(Context context, String userGcid, String userAlias, String userEmail) {
        List<GWNotification> answer = new ArrayList<GWNotification>();
        if (notifications.containsKey(userGcid)) {
            for (GWNotification notification : notifications.get(userGcid)) {
                if (!handled.contains((long) notification.m_id)) {
                    answer.add(notification);
                }
            }
        }
        Integer code = codes.get(userGcid);
        api.handleOutOfGameNotificationsResponse(code == null ? 0 : code, answer.toArray(new GWNotification[0]));
    }

    @Implementation
    protected void HandleUpdate(Context context, long notificationId) {
        handled.add(notificationId);
    }
}

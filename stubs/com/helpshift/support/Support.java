// Stand-in for Helpshift's support API (com.helpshift.support.Support), a customer-support service
// that can't be had here. The unread count is the state a run or test sets with setNotificationCount;
// showFAQs prints the config it was given and keeps it in faqConfigs.
package com.helpshift.support;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.helpshift.Core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Support implements Core.ApiProvider {
    private static final Support instance = new Support();

    private static int notificationCount;

    /** The user id last set; null when none is. */
    public static String userIdentifier;

    /** Every config showFAQs was given, for tests. */
    public static final List<Map> faqConfigs = new ArrayList<Map>();

    public static Support getInstance() {
        return instance;
    }

    /** The unread count the support server would report (set by a run or test). */
    public static void setNotificationCount(int count) {
        notificationCount = count;
    }

    public static Integer getNotificationCount() {
        return notificationCount;
    }

    /** Answers on success with a Bundle "value" (the count). */
    public static void getNotificationCount(Handler success, Handler failure) {
        // The failure handler is never used; the real SDK sends a failed fetch there.
        Bundle data = new Bundle();
        data.putInt("value", notificationCount);
        Message msg = success.obtainMessage();
        msg.obj = data;
        success.sendMessage(msg);
    }

    public static void setUserIdentifier(String userId) {
        userIdentifier = userId;
    }

    /** Nothing leaves breadcrumbs in this stand-in, so there is nothing to clear. */
    public static void clearBreadCrumbs() {
    }

    /**
     * This only records and prints; the real SDK opens its FAQ screen.
     */
    public static void showFAQs(Activity activity, Map config) {
        faqConfigs.add(config);
        System.out.println("Helpshift showFAQs " + show(config));
    }

    private static String show(Object value) {
        if (value instanceof Object[]) {
            Object[] sorted = ((Object[]) value).clone();
            Arrays.sort(sorted);
            return Arrays.toString(sorted);
        }
        if (!(value instanceof Map)) {
            return String.valueOf(value);
        }
        StringBuilder b = new StringBuilder("{");
        for (Object key : new java.util.TreeSet<Object>(((Map) value).keySet())) {
            b.append(b.length() > 1 ? ", " : "").append(key).append('=').append(show(((Map) value).get(key)));
        }
        return b.append('}').toString();
    }
}

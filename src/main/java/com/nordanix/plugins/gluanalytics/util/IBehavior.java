package com.nordanix.plugins.gluanalytics.util;

import android.os.Message;

/**
 * What a BehaviorContext does with each message; it may switch to another behavior via become.
 */
public interface IBehavior {
    /**
     * context is the one dispatching msg; calling its become changes what handles later messages.
     */
    void handleMessage(Message msg, BehaviorContext context);
}

/*
 * A Handler on the given Looper that passes every message to a swappable IBehavior, along with
 * itself, so that a behavior can call become to choose who handles later messages.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class BehaviorContext extends Handler {
    private IBehavior behavior;

    public BehaviorContext(Looper looper, IBehavior behavior) {
        super(looper);
        this.behavior = behavior;
    }

    public void become(IBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public void handleMessage(Message msg) {
        behavior.handleMessage(msg, this);
    }
}

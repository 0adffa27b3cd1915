/*
 * An EventBus that does nothing: publish, subscribe and unsubscribe ignore their arguments and
 * return the bus, so chained calls still work. INSTANCE is a shared ready-made bus.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

public class DummyEventBus implements EventBus {
    public static final EventBus INSTANCE = new DummyEventBus();

    @Override
    public EventBus publish(Intent message) {
        return this;
    }

    @Override
    public EventBus subscribe(Object key, Subscriber subscriber, IntentFilter filter) {
        return this;
    }

    @Override
    public EventBus unsubscribe(Object key) {
        return this;
    }
}

package com.nordanix.plugins.gluanalytics.util;

import android.content.Intent;
import android.content.IntentFilter;

/**
 * Publishes intents to subscribers whose filter matches; a key names a subscription so it can be
 * dropped again.
 */
public interface EventBus {
    /**
     * Each method returns an EventBus, so calls can be chained.
     */
    EventBus publish(Intent message);

    EventBus subscribe(Object key, Subscriber subscriber, IntentFilter filter);

    EventBus unsubscribe(Object key);
}

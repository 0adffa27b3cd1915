/*
 * A process-wide EventBus over the support LocalBroadcastManager: publish sends an Intent locally,
 * subscribe registers a BroadcastReceiver for a key and an IntentFilter, and unsubscribe
 * unregisters it. getInstance(Context) must run before the no-argument getInstance, which
 * otherwise throws. Subscriptions live in a State object whose WeakHashMap is copied and swapped
 * under mStateLock rather than edited in place. Keys and subscribers are held weakly, and once
 * either is collected the receiver unregisters itself on its next broadcast.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

public class LocalBroadcastManagerEventBus implements EventBus {
    /**
     * Volatile, so the unlocked reads in both getInstance methods see a fully built bus created
     * under INSTANCE_LOCK.
     */
    private static volatile EventBus sInstance;
    private static final Object INSTANCE_LOCK = new Object();

    private final LocalBroadcastManager mLbm;
    private final Object mStateLock = new Object();

    /**
     * Replaced by a new State under mStateLock on each change, so a map taken from an older State
     * is never changed by this class.
     */
    private State mState;

    private LocalBroadcastManagerEventBus(Context context) {
        mLbm = LocalBroadcastManager.getInstance(context);
        mState = new State();
    }

    private void doUnsubscribe(BroadcastReceiver broadcastReceiver) {
        mLbm.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Throws IllegalStateException until getInstance(Context) has created the bus.
     */
    public static EventBus getInstance() {
        final EventBus result = sInstance;
        if (result == null) {
            throw new IllegalStateException("Not configured");
        }
        return result;
    }

    /**
     * Double-checked creation: only the first call's context builds the bus, and contexts from
     * later calls are ignored.
     */
    public static EventBus getInstance(Context context) {
        Common.require(context != null, "context == null");

        if (sInstance == null) {
            synchronized (INSTANCE_LOCK) {
                if (sInstance == null) {
                    sInstance = new LocalBroadcastManagerEventBus(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public EventBus publish(Intent message) {
        if (message != null) {
            mLbm.sendBroadcast(message);
        }
        return this;
    }

    @Override
    public EventBus subscribe(Object key, Subscriber subscriber, IntentFilter filter) {
        if (key != null && subscriber != null && filter != null) {
            BroadcastReceiver broadcastReceiver;
            synchronized (mStateLock) {
                // WeakHashMap matches keys by equals and hashCode, so two equal keys share one
                // subscription.
                SubscriberData data = mState.subscribers.get(key);
                if (data == null) {
                    broadcastReceiver = new SubscriberAdapter(key, subscriber);
                    mState = mState.subscribe(key, subscriber, broadcastReceiver);
                } else {
                    broadcastReceiver = data.broadcastReceiver;
                }
                // Registered under the lock, so an unsubscribe of this key can't slip in before it.
                mLbm.registerReceiver(broadcastReceiver, filter);
            }
        }
        return this;
    }

    @Override
    public EventBus unsubscribe(Object key) {
        if (key != null) {
            Map<Object, SubscriberData> subscribers;
            synchronized (mStateLock) {
                subscribers = mState.subscribers;
                mState = mState.unsubscribe(key);
            }
            // Reads the map captured before the swap. State.unsubscribe removed the key from a
            // copy, so this map still holds the key's receiver even outside the lock.
            SubscriberData data = subscribers.get(key);
            if (data != null) {
                doUnsubscribe(data.broadcastReceiver);
            }
        }
        return this;
    }

    /**
     * An inner class rather than a static one, so that it can call the enclosing bus's
     * doUnsubscribe.
     */
    private class SubscriberAdapter extends BroadcastReceiver {
        private final YLogger mLog = YLoggerFactory.getLogger(getClass());

        /**
         * Weak references keep the receiver that LocalBroadcastManager holds from also keeping the
         * key or the subscriber reachable.
         */
        private final Reference<Object> mKey;
        private final Reference<Subscriber> mSubscriber;

        public SubscriberAdapter(Object key, Subscriber subscriber) {
            mKey = new WeakReference<Object>(key);
            mSubscriber = new WeakReference<Subscriber>(subscriber);
        }

        @Override
        public void onReceive(Context context, Intent message) {
            final Subscriber subscriber = mSubscriber.get();
            // If either reference has been cleared, the message is dropped and this receiver
            // unregisters itself. The State entry is not touched here.
            if (subscriber != null && mKey.get() != null) {
                subscriber.onReceive(context, message);
            } else {
                mLog.d("GC", null, null, "v", this, "m", "Key has been garbage collected");
                doUnsubscribe(this);
            }
        }
    }

    /**
     * Pairs a subscriber with its receiver. The receiver is held strongly so that unsubscribe can
     * still find and unregister it.
     */
    private static class SubscriberData {
        // Weak, as the map's value must not keep its weak key alive (a subscriber often refers to it).
        public final Reference<Subscriber> subscriber;
        public final BroadcastReceiver broadcastReceiver;

        public SubscriberData(Subscriber subscriber, BroadcastReceiver broadcastReceiver) {
            this.subscriber = new WeakReference<Subscriber>(subscriber);
            this.broadcastReceiver = broadcastReceiver;
        }
    }

    private static class State {
        public final Map<Object, SubscriberData> subscribers;

        public State() {
            this.subscribers = new WeakHashMap<Object, SubscriberData>();
        }

        private State(Map<Object, SubscriberData> subscribers) {
            this.subscribers = subscribers;
        }

        /**
         * The copy is a WeakHashMap too, so keys stay weakly held in every State.
         */
        private Map<Object, SubscriberData> cloneSubscribers() {
            return new WeakHashMap<Object, SubscriberData>(subscribers);
        }

        public State subscribe(Object key, Subscriber subscriber, BroadcastReceiver broadcastReceiver) {
            final Map<Object, SubscriberData> subscribers = cloneSubscribers();
            subscribers.put(key, new SubscriberData(subscriber, broadcastReceiver));
            return new State(subscribers);
        }

        /**
         * Returns the same State when the key is absent, so repeated unsubscribes do not copy the
         * map.
         */
        public State unsubscribe(Object key) {
            if (subscribers.containsKey(key)) {
                final Map<Object, SubscriberData> subscribers = cloneSubscribers();
                subscribers.remove(key);
                return new State(subscribers);
            } else {
                return this;
            }
        }
    }
}

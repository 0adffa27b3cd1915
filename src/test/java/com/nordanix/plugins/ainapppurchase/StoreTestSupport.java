package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.plugins.ainapppurchase.unity.UnityAInAppPurchaseCallbacks;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the store tests share: Unity's calls and waiting for Unity's messages. */
public class StoreTestSupport {
    public static UnityAInAppPurchaseCallbacks callbacks;

    /** Creates the store as Unity's C# does, with "KEY", "value" pairs as params. */
    public static AInAppPurchase create(final Activity activity, String... params) {
        Map<String, String> map = new HashMap<String, String>();
        // Params must come in pairs: an odd count throws ArrayIndexOutOfBoundsException, and a
        // repeated key keeps its last value.
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        // Named "IAP" so every message to Unity starts with "IAP ", which await matches.
        callbacks = new UnityAInAppPurchaseCallbacks("IAP");
        return new AInAppPurchaseFactory(new Callable<Activity>() {
            @Override
            public Activity call() {
                return activity;
            }
        }).createAInAppPurchase(callbacks, map);
    }

    /** The payload of the first message to that Unity method not taken yet, waiting up to 5 s. */
    public static String await(String method) throws InterruptedException {
        // Polls every 5 ms for up to 5 s, idling the main looper so posted callbacks run.
        for (long until = System.currentTimeMillis() + 5000; System.currentTimeMillis() < until; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            // Removing inside the for-each is only sound because the method returns at once.
            synchronized (UnityPlayer.messages) {
                for (String message : UnityPlayer.messages) {
                    if (message.startsWith("IAP " + method + " ")) {
                        UnityPlayer.messages.remove(message);
                        // Skips "IAP ", the method name and a space. For example, "IAP Bought x"
                        // gives "x".
                        return message.substring(method.length() + 5);
                    }
                }
            }
        }
        // fail throws, so the return is never reached.
        fail("no " + method + " in " + UnityPlayer.messages);
        return null;
    }
}

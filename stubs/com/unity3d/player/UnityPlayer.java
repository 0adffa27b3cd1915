// Stand-in for Unity's engine (com.unity3d.player.UnityPlayer), which can't be had here.
// It holds the running game activity and prints each message the plug-ins send to the C# side.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** The running game activity; UnityPlayerActivity sets it. */
    public static Activity currentActivity;

    /** Every message sent, as "object method message", for tests. */
    public static final List<String> messages = new ArrayList<String>();

    /**
     * No C# method runs here, unlike in the engine.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + " " + method + " " + message;
        synchronized (messages) {
            messages.add(line);
        }
        System.out.println("UnitySendMessage " + line);
    }
}

/*
 * Supplies the current Unity activity to the ads code, failing fast with IllegalStateException
 * when Unity has no activity instead of returning null.
 */
package com.nordanix.plugins.aads.unity;

import android.app.Activity;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.unity3d.player.UnityPlayer;

class UnityPlatformEnvironment implements AAdsPlatformEnvironment {

    // --------------------------------------------------------------------
    // Object

    public UnityPlatformEnvironment() {
    }

    // --------------------------------------------------------------------
    // AAdsPlatformEnvironment

    @Override
    public Activity getCurrentActivity() {
        // Read once into a local so the check and the return see the same value even if the static
        // field changes meanwhile.
        final Activity currentActivity = UnityPlayer.currentActivity;
        if (currentActivity == null) {
            throw new IllegalStateException("Unity activity is dead");
        }
        return currentActivity;
    }

}

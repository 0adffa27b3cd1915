// Stand-in for the Unity Ads 1.x SDK (com.unity3d.ads.android.UnityAds), an ad network that can't be had
// here. init fetches the zones of the setting "unityads.zones" (UnityAdsWebData); a shown video ends
// skipped when the setting "unityads.skipped" is true, else watched to the end; a show asked while
// another is showing is refused. The listener is called on the main thread.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.unity3d.ads.android.webapp.UnityAdsWebData;
import com.unity3d.ads.android.zone.UnityAdsZone;

import java.util.Map;

public class UnityAds {
    /** The activity the SDK shows in, and the options of the last show, for tests. */
    public static Activity currentActivity;
    public static Map<String, Object> showOptions;

    private static IUnityAdsListener listener;
    private static UnityAdsZone zone;
    private static boolean debug;
    private static boolean showing;

    /**
     * gameId is ignored here; the real SDK fetches that game's campaigns over the network.
     */
    public static void init(Activity activity, String gameId, IUnityAdsListener unityAdsListener) {
        currentActivity = activity;
        listener = unityAdsListener;
        zone = null;
        showing = false;
        post(new Runnable() {
            @Override
            public void run() {
                if (UnityAdsWebData.fetch(System.getProperty("unityads.zones"))) {
                    listener.onFetchCompleted();
                } else {
                    listener.onFetchFailed();
                }
            }
        });
    }

    public static void setDebugMode(boolean debugMode) {
        debug = debugMode;
    }

    /**
     * True once zones are fetched; the real SDK also needs a campaign ready to show.
     */
    public static boolean canShow() {
        return UnityAdsWebData.getZoneManager() != null;
    }

    public static void changeActivity(Activity activity) {
        currentActivity = activity;
    }

    public static boolean setZone(String zoneId) {
        UnityAdsZone found = canShow() ? UnityAdsWebData.getZoneManager().getZone(zoneId) : null;
        if (found != null) {
            zone = found;
        }
        return found != null;
    }

    public static void setListener(IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
    }

    public static boolean show(Map<String, Object> options) {
        if (zone == null || !canShow() || showing) {
            return false;
        }
        showing = true;
        showOptions = options;
        final IUnityAdsListener shownTo = listener;
        final String zoneId = zone.getZoneId();
        final boolean skipped = Boolean.getBoolean("unityads.skipped");
        if (debug) {
            System.out.println("UnityAds: showing zone " + zoneId + " " + options + (skipped ? ", skipped" : ""));
        }
        post(new Runnable() {
            @Override
            public void run() {
                shownTo.onShow();
                shownTo.onVideoStarted();
                shownTo.onVideoCompleted(zoneId, skipped);
                showing = false;
                shownTo.onHide();
            }
        });
        return true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

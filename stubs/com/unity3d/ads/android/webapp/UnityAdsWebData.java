// Stand-in for the Unity Ads 1.x SDK's campaign data (com.unity3d.ads.android.webapp.UnityAdsWebData):
// the zones come from a setting instead of the network.
package com.unity3d.ads.android.webapp;

import com.unity3d.ads.android.zone.UnityAdsZone;
import com.unity3d.ads.android.zone.UnityAdsZoneManager;

import java.util.HashMap;
import java.util.Map;

public class UnityAdsWebData {
    private static UnityAdsZoneManager zoneManager;

    /** Null until zones have been fetched. */
    public static UnityAdsZoneManager getZoneManager() {
        return zoneManager;
    }

    /**
     * Takes the zones of a setting such as "video,rewardedVideo*": ids split by commas, an id ending
     * in "*" is incentivized. False, and no zones, when the setting names none.
     */
    public static boolean fetch(String setting) {
        Map<String, UnityAdsZone> zones = new HashMap<String, UnityAdsZone>();
        for (String id : setting == null ? new String[0] : setting.split(",")) {
            id = id.trim();
            boolean incentivized = id.endsWith("*");
            id = incentivized ? id.substring(0, id.length() - 1) : id;
            if (!id.isEmpty()) {
                zones.put(id, new UnityAdsZone(id, incentivized));
            }
        }
        zoneManager = zones.isEmpty() ? null : new UnityAdsZoneManager(zones);
        return zoneManager != null;
    }
}

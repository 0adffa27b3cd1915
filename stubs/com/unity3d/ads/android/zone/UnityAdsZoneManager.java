// Stand-in for the Unity Ads 1.x SDK's zone list (com.unity3d.ads.android.zone.UnityAdsZoneManager).
package com.unity3d.ads.android.zone;

import java.util.Map;

public class UnityAdsZoneManager {
    private final Map<String, UnityAdsZone> zones;

    public UnityAdsZoneManager(Map<String, UnityAdsZone> zones) {
        this.zones = zones;
    }

    /** The zone of that id, or null. */
    public UnityAdsZone getZone(String zoneId) {
        return zones.get(zoneId);
    }
}

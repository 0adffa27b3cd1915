// Stand-in for a Unity Ads 1.x SDK zone (com.unity3d.ads.android.zone.UnityAdsZone).
package com.unity3d.ads.android.zone;

public class UnityAdsZone {
    private final String zoneId;
    private final boolean incentivized;

    /**
     * Built from an id and a flag; the SDK reads its zones from campaign JSON.
     */
    public UnityAdsZone(String zoneId, boolean incentivized) {
        this.zoneId = zoneId;
        this.incentivized = incentivized;
    }

    public String getZoneId() {
        return zoneId;
    }

    public boolean isIncentivized() {
        return incentivized;
    }
}

// Stand-in for Google Play services' advertising id client
// (com.google.android.gms.ads.identifier.AdvertisingIdClient): answers with the id and limit-ad-tracking
// flag that standin.PlayServices.advertisingId(..) gave; with none given, Play services is missing.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import standin.PlayServices;

public class AdvertisingIdClient {
    /**
     * This stub does no main-thread check; Play services throws IllegalStateException there.
     */
    public static Info getAdvertisingIdInfo(Context context) throws GooglePlayServicesNotAvailableException {
        if (PlayServices.advertisingId == null) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        return new Info(PlayServices.advertisingId, PlayServices.limitAdTracking);
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}

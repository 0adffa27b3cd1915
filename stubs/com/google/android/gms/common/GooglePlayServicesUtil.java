// Stand-in for Google Play services' GooglePlayServicesUtil
// (com.google.android.gms.common.GooglePlayServicesUtil): reports the state standin.PlayServices holds.
package com.google.android.gms.common;

import android.content.Context;

import standin.PlayServices;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return PlayServices.available;
    }
}

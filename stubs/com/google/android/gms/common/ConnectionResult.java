// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult):
// why a GoogleApiClient did not connect; a sign-in that is needed is resolved by the sign-in screen.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;

public class ConnectionResult {
    public static final int SUCCESS = 0, SERVICE_MISSING = 1, SIGN_IN_REQUIRED = 4;
    private final int code;

    public ConnectionResult(int code) {
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }

    public String getErrorMessage() {
        return "ConnectionResult " + code;
    }

    public boolean hasResolution() {
        // Play services decides by resolution intent, not code.
        return code == SIGN_IN_REQUIRED;
    }

    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), requestCode);
    }
}

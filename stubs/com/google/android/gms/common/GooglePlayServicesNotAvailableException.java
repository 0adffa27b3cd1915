// Stand-in for Google Play services' GooglePlayServicesNotAvailableException
// (com.google.android.gms.common): Play services is not on the device; errorCode is a ConnectionResult code.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    public final int errorCode;

    public GooglePlayServicesNotAvailableException(int errorCode) {
        super("Google Play services is not available, ConnectionResult " + errorCode);
        this.errorCode = errorCode;
    }
}

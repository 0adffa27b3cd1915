// Stand-in for Google Play services' Api (com.google.android.gms.common.api.Api): names an API a
// GoogleApiClient is built with, and whether connecting to it needs the player signed in.
package com.google.android.gms.common.api;

public class Api<O> {
    final String name;
    final boolean needsSignIn;

    public Api(String name, boolean needsSignIn) {
        this.name = name;
        this.needsSignIn = needsSignIn;
    }
}

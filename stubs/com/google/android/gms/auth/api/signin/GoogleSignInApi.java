// Stand-in for Google Play services' GoogleSignInApi (com.google.android.gms.auth.api.signin.GoogleSignInApi):
// signs in the account standin.PlayServices holds once the player has agreed (PlayServices.signedIn).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import standin.PlayServices;

public class GoogleSignInApi {
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        return new OptionalPendingResult<GoogleSignInResult>(result(ConnectionResult.SIGN_IN_REQUIRED), PlayServices.signedIn);
    }

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // Ignores the intent, unlike Play services, which reads the sign-in result from it; here
        // the answer depends only on PlayServices.signedIn.
        return result(Status.CANCELED);
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        PlayServices.signedIn = false;
        return new PendingResult<Status>(new Status(0));
    }

    private static GoogleSignInResult result(int failure) {
        if (!PlayServices.signedIn) {
            return new GoogleSignInResult(new Status(failure), null);
        }
        return new GoogleSignInResult(new Status(0),
                new GoogleSignInAccount(PlayServices.accountId, PlayServices.accountName, PlayServices.accountPhoto));
    }
}

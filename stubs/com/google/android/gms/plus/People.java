// Stand-in for Google Play services' People (com.google.android.gms.plus.People): the signed-in
// player's friends who have the app, from standin.PlayServices.friends.
package com.google.android.gms.plus;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.PersonBuffer;

import standin.PlayServices;

public class People {
    /**
     * Answers at once from PlayServices.friends, where Play services loads connected people from
     * Google's servers; without sign-in the buffer is null.
     */
    public PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient client) {
        boolean signedIn = client.isConnected() && PlayServices.signedIn;
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(
                new Status(signedIn ? 0 : ConnectionResult.SIGN_IN_REQUIRED), signedIn ? new PersonBuffer(PlayServices.friends) : null));
    }

    public static class LoadPeopleResult implements Result {
        private final Status status;
        private final PersonBuffer buffer;

        LoadPeopleResult(Status status, PersonBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public PersonBuffer getPersonBuffer() {
            return buffer;
        }
    }
}

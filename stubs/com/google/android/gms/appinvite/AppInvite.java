// Stand-in for Google Play services' AppInvite (com.google.android.gms.appinvite.AppInvite): the App
// Invites API, which records the invitations it is told of in standin.PlayServices.
package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import standin.PlayServices;

public class AppInvite {
    public static final Api<Object> API = new Api<Object>("AppInvite.API", false);
    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    public static class AppInviteApi {
        public PendingResult<Status> updateInvitationOnInstall(GoogleApiClient client, String invitationId) {
            PlayServices.invitationEvents.add("installed " + invitationId);
            // Always answers status 0 and ignores the client; Play services reports the invitation
            // to its server, and that can fail.
            return new PendingResult<Status>(new Status(0));
        }

        public PendingResult<Status> convertInvitation(GoogleApiClient client, String invitationId) {
            PlayServices.invitationEvents.add("converted " + invitationId);
            return new PendingResult<Status>(new Status(0));
        }
    }
}

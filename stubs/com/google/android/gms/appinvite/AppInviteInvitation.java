// Stand-in for Google Play services' AppInviteInvitation (com.google.android.gms.appinvite.AppInviteInvitation):
// the intent of the invite screen, and the ids of the invitations it sent (standin.PlayServices.inviteScreen).
package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

public class AppInviteInvitation {
    public static final String EXTRA_INVITATION_IDS = "com.google.android.gms.appinvite.RESULT_INVITATION_IDS";

    public static String[] getInvitationIds(int resultCode, Intent data) {
        return resultCode != Activity.RESULT_OK || data == null ? new String[0] : data.getStringArrayExtra(EXTRA_INVITATION_IDS);
    }

    public static class IntentBuilder {
        private final Intent intent = new Intent("com.google.android.gms.appinvite.ACTION_APP_INVITE");

        public IntentBuilder(CharSequence title) {
            intent.putExtra("title", title);
        }

        public IntentBuilder setMessage(CharSequence message) {
            intent.putExtra("message", message);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}

// Stand-in for Google Play services' AppInviteReferral (com.google.android.gms.appinvite.AppInviteReferral):
// reads the invitation out of the Play Store's install referrer ("invitation_id=..&deep_link_id=..").
package com.google.android.gms.appinvite;

import android.content.Intent;
import android.net.Uri;

public class AppInviteReferral {
    public static Intent addPlayStoreReferrerToIntent(Intent referrerIntent, Intent target) {
        String referrer = referrerIntent.getStringExtra("referrer");
        if ("com.android.vending.INSTALL_REFERRER".equals(referrerIntent.getAction()) && referrer != null) {
            Uri query = Uri.parse("?" + referrer);
            target.putExtra("invitation_id", query.getQueryParameter("invitation_id"))
                    .putExtra("deep_link_id", query.getQueryParameter("deep_link_id"))
                    .putExtra("opened_from_play_store", true);
        }
        return target;
    }

    public static boolean isOpenedFromPlayStore(Intent intent) {
        return intent.getBooleanExtra("opened_from_play_store", false);
    }

    public static boolean hasReferral(Intent intent) {
        return intent.getStringExtra("invitation_id") != null || intent.getStringExtra("deep_link_id") != null;
    }

    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra("invitation_id");
    }
}

/*
 * Stores the App Invite referral carried by an incoming broadcast in static fields, which
 * AppInvites reads during init and referral processing.
 */
package com.nordanix.plugins.asocial.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.appinvite.AppInviteReferral;

public class ReferrerReceiver extends BroadcastReceiver {
	/**
	 * Every broadcast overwrites these, and they stay false and null until the first one arrives.
	 */
	public static boolean isOpenedFromPlayStore, hasReferral;
	public static String invitationId;

	@Override
	public void onReceive(Context context, Intent intent) {
        // Forward the raw Intent to the AppInviteReferral library
		Intent installIntent = AppInviteReferral.addPlayStoreReferrerToIntent(intent, new Intent());

        isOpenedFromPlayStore = AppInviteReferral.isOpenedFromPlayStore(installIntent);
        hasReferral = AppInviteReferral.hasReferral(installIntent);
        invitationId = AppInviteReferral.getInvitationId(installIntent);
	}
}

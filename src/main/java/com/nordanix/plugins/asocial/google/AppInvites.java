/*
 * Bridges Google App Invites to the plugin's callbacks. init builds and connects a GoogleApiClient
 * with the AppInvite API, then processes any invitation id that ReferrerReceiver stored. If the
 * client is already connected, the invitation is updated at once; otherwise the id is cached and
 * handled in onConnected. show launches the invite composer with REQUEST_INVITE, and
 * onActivityResult passes the sent invitation ids to the callbacks. init must run before a
 * referral is processed or the connection is suspended, because those paths read mGoogleApiClient.
 */
package com.nordanix.plugins.asocial.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.AppInvitesCallbacks;
import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.api.GoogleApiClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppInvites implements GoogleApiClient.ConnectionCallbacks {

	private final Logger mLog;
	private final ASocialPlatformEnvironment mPlatformEnvironment;
	private final AppInvitesCallbacks mCallbacks;
	private GoogleApiClient mGoogleApiClient;
	private String mCachedInvitationId;
	/**
	 * Tags the invite activity's result so that onActivityResult can ignore results of other
	 * requests.
	 */
	private final int REQUEST_INVITE = 450504;
	/** The instance that ASocial hands the game activity's results to. */
	public static AppInvites sInstance;

	public AppInvites(ASocialPlatformEnvironment platformEnvironment, AppInvitesCallbacks callbacks) {
		
		mLog = LoggerFactory.getLogger(AppInvites.class.getName());

		mLog.trace("AppInvites({}, {})", platformEnvironment, callbacks);

		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
		// Each new instance replaces the static one, so only the most recently constructed object
		// receives forwarded results.
		sInstance = this;
	}

	// Processes the invitation id received with the referral
	private void processReferralIntent(String invitationId) {
        if (!ReferrerReceiver.hasReferral) {
            mLog.error("Intent does not contain App Invite");
        } else {
            mLog.debug("Referral with InvitationId : {}", invitationId);

            // If the GoogleApiClient is connected, invitation can be updated, if not, it is cached.
            if(mGoogleApiClient.isConnected()) {
                updateInvitationStatus(invitationId);
            } else {
                mLog.debug("GoogleAPIClient not connected, can't update invitation.");
                // Only one id is held, and a later uncached call overwrites it.
                mCachedInvitationId = invitationId;
            }
        }
    }

	private void updateInvitationStatus(String invitationId) {
        // The install-specific update applies only when the app was launched from the Play Store;
        // the invitation is converted and reported in either case.
        if(ReferrerReceiver.isOpenedFromPlayStore) {
            AppInvite.AppInviteApi.updateInvitationOnInstall(mGoogleApiClient, invitationId);
        }
        AppInvite.AppInviteApi.convertInvitation(mGoogleApiClient, invitationId);
        mCallbacks.onInviteReceived(invitationId);
    }
	
	public void init() {
        mLog.trace("init()");

        // Build a GoogleApiClient with AppInvite API for receiving deep links
        mGoogleApiClient = new GoogleApiClient.Builder(mPlatformEnvironment.getCurrentActivity())
                .addConnectionCallbacks(this).addApi(AppInvite.API).build();
        
        // Connect to Google API Client
        mGoogleApiClient.connect();
        // Check if activity started with deep link
        if (!TextUtils.isEmpty(ReferrerReceiver.invitationId)) {
			processReferralIntent(ReferrerReceiver.invitationId);
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mLog.trace("onActivityResult({}, {})", requestCode, resultCode);
		if (requestCode == REQUEST_INVITE) {
			if (resultCode == Activity.RESULT_OK) {
				// Get the invitation IDs of all sent messages
				mLog.debug("Invitations sent.");
				// Ids are read only on RESULT_OK; cancel and other codes are just logged, and no
				// callback fires.
				String[] ids = AppInviteInvitation.getInvitationIds(resultCode,
						data);
				mCallbacks.onInviteSuccess(ids);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				mLog.debug("Sending invitations cancelled.");
			} else {
				mLog.error("Sending invitations failed.");
			}

		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
        mLog.trace("onConnected({})", connectionHint);
        // If there is a cached invitation id, process it.
        if(!TextUtils.isEmpty(mCachedInvitationId)) {
            updateInvitationStatus(mCachedInvitationId);
            // Cleared so that a later reconnection does not convert and report the same invitation
            // again.
            mCachedInvitationId = null;
        }
	}

	@Override
	public void onConnectionSuspended(int cause) {
        mLog.trace("onConnectionSuspended({})", cause);
		// A suspension is answered by a full disconnect, and nothing here reconnects afterwards.
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		} else {
            mLog.warn("disconnect() called when client was already disconnected.");
        }
	}

	// Share Intent
	public void show(String title, String message) {
	    
        mLog.trace("show({}, {})", title, message);
        
		Intent intent = new AppInviteInvitation.IntentBuilder(title)
				.setMessage(message).build();
		mPlatformEnvironment.getCurrentActivity().startActivityForResult(intent, REQUEST_INVITE);
		
	}
	
}

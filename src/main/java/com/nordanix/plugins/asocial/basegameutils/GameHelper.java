/*
 * Wraps one GoogleApiClient, which it builds and registers itself on for connection events, and
 * turns those events into the listener's succeeded or failed calls. A flag records whether the
 * running connect came from beginUserInitiatedSignIn. Only then is a failure that has a resolution
 * turned into the sign-in screen. That screen's activity result comes back through
 * onActivityResult, which reconnects on success. setup must be called before any connect, because
 * every callback goes to the listener.
 */
package com.nordanix.plugins.asocial.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.asocial.ASocial;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the Play Games client: connects it, shows the sign-in screen (ASocial.RC_RESOLVE, the request
 * code ASocial routes back to PlayGameServicesGlu) when a sign-in the player asked for needs it, and
 * tells its listener whether sign-in succeeded.
 */
public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Bit tested in clientsToUse: 1 adds the Games API, while 0 builds a client with no API added.
     */
    public static final int CLIENT_GAMES = 1;

    public interface GameHelperListener {
        void onSignInFailed();

        void onSignInSucceeded();
    }

    private static final Logger sLog = LoggerFactory.getLogger(GameHelper.class);
    private final Activity mActivity;
    private final GoogleApiClient mGoogleApiClient;
    private GameHelperListener mListener;
    /**
     * Set by beginUserInitiatedSignIn and cleared on connection or failure, so each explicit
     * sign-in allows at most one resolution.
     */
    private boolean mUserInitiatedSignIn;

    public GameHelper(Activity activity, int clientsToUse) {
        mActivity = activity;
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity)
                .addConnectionCallbacks(this).addOnConnectionFailedListener(this);
        if ((clientsToUse & CLIENT_GAMES) != 0) {
            builder.addApi(Games.API);
        }
        mGoogleApiClient = builder.build();
    }

    public void setup(GameHelperListener listener) {
        mListener = listener;
    }

    public GoogleApiClient getApiClient() {
        return mGoogleApiClient;
    }

    public boolean isSignedIn() {
        return mGoogleApiClient.isConnected();
    }

    /** Connects without showing the sign-in screen; a sign-in that is needed is reported as failed. */
    public void connect() {
        mGoogleApiClient.connect();
    }

    public void beginUserInitiatedSignIn() {
        mUserInitiatedSignIn = true;
        mGoogleApiClient.connect();
    }

    public void signOut() {
        if (mGoogleApiClient.isConnected()) {
            Games.signOut(mGoogleApiClient);
            mGoogleApiClient.disconnect();
        }
    }

    public void onStop() {
        mGoogleApiClient.disconnect();
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode != ASocial.RC_RESOLVE) {
            return;
        }
        if (responseCode == Activity.RESULT_OK) {
            // The flag is already false here, so if this reconnect fails it is reported as a
            // failure rather than resolved again.
            mGoogleApiClient.connect();
        } else {
            sLog.debug("Sign-in screen closed with {}", responseCode);
            mListener.onSignInFailed();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        mUserInitiatedSignIn = false;
        mListener.onSignInSucceeded();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // A suspended connection is reconnected at once without telling the listener.
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        sLog.debug("onConnectionFailed({})", result.getErrorMessage());
        boolean resolve = mUserInitiatedSignIn && result.hasResolution();
        mUserInitiatedSignIn = false;
        if (resolve) {
            result.startResolutionForResult(mActivity, ASocial.RC_RESOLVE);
        } else {
            mListener.onSignInFailed();
        }
    }
}

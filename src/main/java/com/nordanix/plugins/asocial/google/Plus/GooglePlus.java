package com.nordanix.plugins.asocial.google.Plus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.SocialUser;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides basic Google+ integration.
 */

public class GooglePlus implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // Logger
	private final Logger mLog = LoggerFactory.getLogger(this.getClass());
	private final ASocialPlatformEnvironment mPlatformEnvironment;
	private final GooglePlusCallbacks mCallbacks;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Must match the request code that onActivityResult checks, or sign-in results are dropped.
	 */
	private final int PLUS_SIGN_IN = 940851;
	private String mUserDisplayName;
    private String mUserProfileId;
    private String mUserProfilePhotoUrl;
	private final ArrayList<SocialUser> mFriendsList;
	/** The instance that ASocial hands the game activity's results to. */
	public static GooglePlus sInstance;

	/**
	 * Creates GooglePlus instance. Passed Callbacks will be notified about the important Google+ events
	 * 
	 * @param platformEnvironment {@link ASocialPlatformEnvironment} instance to use
	 * @param callbacks Callbacks that will be notified
	 */
	public GooglePlus(ASocialPlatformEnvironment platformEnvironment, GooglePlusCallbacks callbacks) {

		mLog.trace("GooglePlus({}, {})", platformEnvironment, callbacks);

		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
		sInstance = this;
		mFriendsList = new ArrayList<>();
	}

    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully.
            GoogleSignInAccount acct = result.getSignInAccount();
            mUserDisplayName = acct.getDisplayName();
            mUserProfileId = acct.getId();
            // The photo URL may be absent; it is stored as an empty string, not null, matching
            // what the getter returns.
            mUserProfilePhotoUrl = acct.getPhotoUrl() != null ? acct.getPhotoUrl().toString() : "";
            // The friend load is asynchronous, so onConnectedToPlus fires before
            // onFriendsDataLoaded.
            loadFriendsWithApp();
            mCallbacks.onConnectedToPlus();
        } else {
            // Cancelled or interrupted attempts are reported as a connection failure; any other
            // failure, including a silent sign-in with no cached account, is reported as
            // disconnected.
            if (result.getStatus().isCanceled() || result.getStatus().isInterrupted()) {
                mCallbacks.onConnectionFailedToPlus();
            } else {
                mCallbacks.onDisconnectedFromPlus();
            }
        }
    }

    private void trySilentSignIn() {
        OptionalPendingResult<GoogleSignInResult> opr =
                Auth.GoogleSignInApi.silentSignIn(mGoogleApiClient);
        // The result may already be available, so handleSignInResult can run synchronously inside
        // onConnected.
        if (opr.isDone()) {
            // If the user's cached credentials are valid, the OptionalPendingResult will be "done"
            // and the GoogleSignInResult will be available instantly.
            GoogleSignInResult result = opr.get();
            handleSignInResult(result);
        } else {
            // Otherwise wait for the silent sign-in to finish asynchronously.
            opr.setResultCallback(new ResultCallback<GoogleSignInResult>() {
                @Override
                public void onResult(@NonNull GoogleSignInResult result) {
                    handleSignInResult(result);
                }
            });
        }
    }

	public String getUserDisplayName() {
		return mUserDisplayName != null ? mUserDisplayName : "";
	}

    public String getUserProfileId() {
        return mUserProfileId != null ? mUserProfileId : "";
    }

    public String getUserProfilePhotoUrl() {
        return mUserProfilePhotoUrl != null ? mUserProfilePhotoUrl : "";
    }

	/**
	 * Initializes GooglePlus and, once connected, tries to do a silent sign-in (without showing the
	 * login dialog). it's important to call this method before trying any of
	 * the Google+ functions (like inviteToInstallApp(), sharePost(), etc.)
	 */
	public void init() {
		mLog.trace("init()");

        // Configure sign-in with the Google+ scopes. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.login"))
                .requestScopes(new Scope("https://www.googleapis.com/auth/plus.me"))
                .build();

        mGoogleApiClient = new GoogleApiClient.Builder(mPlatformEnvironment.getCurrentActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addApi(com.google.android.gms.plus.Plus.API)
                .build();
		// Optional sign-in mode lets the client connect without a signed-in account; onConnected
		// then attempts a silent sign-in.
		mGoogleApiClient.connect(GoogleApiClient.SIGN_IN_MODE_OPTIONAL);
	}

	/**
	 * Shares post on Google+ and also the specified url to install the app.
	 * 
	 * @param messageToUser Message which will be posted
	 * @param appName Name of the app
	 * @param url This will be shown in the invite message to install the app
	 */
	public void inviteToInstallApp(String messageToUser, String appName, String url) {

		mLog.trace("inviteToInstallApp({}, {}, {})", messageToUser, appName, url);

		// Pass in the destination link, and the text of the snippet.
		Intent shareIntent = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
				.addCallToAction("INSTALL_APP", Uri.parse(url), appName)
				.setContentUrl(Uri.parse(url)).setText(messageToUser).getIntent();

		// Request code 0 is not handled by onActivityResult, so the share result is ignored.
		mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
	}

	/**
	 * Loads friends using the App. Callback is notified whenever new friendsList are loaded into
	 * mFriendsList
	 */
	public void loadFriendsWithApp() {

		mLog.trace("loadFriendsWithApp()");

        Plus.PeopleApi.loadConnected(mGoogleApiClient)
                .setResultCallback(onPeopleLoadedCallback);
	}

	ResultCallback<People.LoadPeopleResult> onPeopleLoadedCallback =
            new ResultCallback<People.LoadPeopleResult>() {
                @Override
                public void onResult(@NonNull People.LoadPeopleResult result) {
                    if (result.getStatus().isSuccess()) {
                        PersonBuffer personBuffer = result.getPersonBuffer();
                        if (personBuffer != null) {
                            try {
                                int count = personBuffer.getCount();
                                // On an empty result the previous list is kept rather than
                                // cleared, and the callback still receives it.
                                if(count > 0) {
                                    mFriendsList.clear();
                                    for (int i = 0; i < count; i++) {
                                        Person person = personBuffer.get(i);

                                        mFriendsList.add(new SocialUser(person.getId(), person.getDisplayName(), person.getImage().getUrl()));

                                        mLog.debug("Person : {} | {} | {}", person.getDisplayName(), person.getId(),
                                                person.getImage().getUrl());
                                    }
                                }
                            } finally {
                                // The buffer is released even if building a SocialUser throws, so
                                // the results are not leaked.
                                personBuffer.release();
                            }
                        }
                    } else {
                        mLog.error("Unable to find friends with App.");
                    }
                    // Runs on both success and failure, so the caller always gets a callback,
                    // possibly with stale or empty data.
                    mCallbacks.onFriendsDataLoaded(mFriendsList);

                }
            };

	/**
	 * Handles the result of the sign-in activity started by signIn()
	 * 
	 * @param requestCode Request code
	 * @param resultCode Result code
	 * @param data Data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLUS_SIGN_IN) {
            // Only sign-in results are handled; results from share intents, started with code 0,
            // are not.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mLog.trace("onConnected({})", connectionHint);
        trySilentSignIn();
	}

	@Override
	public void onConnectionSuspended(int cause) {
        mLog.trace("onConnectionSuspended({})", cause);
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

        mLog.trace("onConnectionFailed({})", connectionResult.getErrorMessage());

		// Both this and a cancelled sign-in report the same failure callback, so callers cannot
		// tell them apart.
		mCallbacks.onConnectionFailedToPlus();

	}

	/**
	 * Shares the text and url on Google+
	 * 
	 * @param messageToUser User message
	 * @param linkToShare Link to share
	 */
	public void sharePost(String messageToUser, String linkToShare) {

        mLog.trace("sharePost({}, {})", messageToUser, linkToShare);

		// Launch the Google+ share dialog with attribution to your app.
		Intent shareIntent = new PlusShare.Builder(mPlatformEnvironment.getCurrentActivity())
				.setType("text/plain").setText(messageToUser).setContentUrl(Uri.parse(linkToShare))
				.getIntent();

		mPlatformEnvironment.getCurrentActivity().startActivityForResult(shareIntent, 0);
	}

	/**
	 * Shows the Google sign-in dialog.
	 */
	public void signIn() {
        // Requires init() to have run first, because mGoogleApiClient is null until then.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        mPlatformEnvironment.getCurrentActivity().startActivityForResult(signInIntent, PLUS_SIGN_IN);
	}

	/**
	 * Signs out of Google+
	 */
	public void signOut() {
        Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {
                // The client is disconnected only after sign-out completes; init() must be called
                // again before reusing this instance.
                if(mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }
                mCallbacks.onDisconnectedFromPlus();
            }
        });
	}
}

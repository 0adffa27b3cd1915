/*
 * Wraps the Facebook Android SDK session so a host app can log in and out, check and request
 * permissions, post to the feed, share photos, send app requests, fetch friend lists and user
 * fields, and log app events. setPlatformEnvironmentAndCallbacks must run before init, because
 * init reads the activity and every result path reports through FacebookCallbacks. Session status
 * changes from every open or permission request go through statusCallback into
 * onSessionStateChange. When the session is open, that method stores the app id and token, fetches
 * both friend lists and the user info, and reports the state. post stores its bundle and dialog
 * flag in fields that publishStory reads later. When publish permission is missing, publishing
 * resumes from onSessionStateChange once the token update grants it.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphObject;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.util.Common;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FacebookImpl 
{    
    private final Logger mLog = LoggerFactory.getLogger(FacebookImpl.class.getName());
    
    private SharedPreferences mPrefs = null;
    	
    private final String PUBLISH_PERMISSION = "publish_actions";
    private final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";

    /**
     * Progress of the login and posting flow. Several steps write it, but only the LoginComplete
     * check in onSessionStateChange reads it.
     */
    private States mCurrentState = States.Invalid;
 
    /**
     * Set by post and read by both publishing paths. It is cleared only after a quiet post
     * succeeds or the web feed dialog finishes, so a failed quiet post keeps it.
     */
    private Bundle mPostFeedBundle = null;
    /**
     * Consumed by publishStory, which resets it before showing the dialog. A later publish after a
     * permission grant then takes the quiet path instead of showing the dialog again.
     */
    private boolean mShowFeedDialog = false;
    /**
     * Refers to the requests dialog only while it is open; its completion listener sets it back to
     * null.
     */
    private WebDialog mRequestDialog = null;
    
    private String mAppID = null;
    /**
     * Written when the session opens and cleared by logout. getAccessToken reads the live session
     * instead of this field.
     */
    private String mAccessToken = null;
    
    private UiLifecycleHelper mUiHelper = null;
    /**
     * True while a publish_actions request is outstanding. onSaveInstanceState saves it and init
     * restores it, so it survives activity recreation.
     */
    private boolean mPendingPublishReauthorization = false;
    
    /**
     * Created in init, so getUserInfo before init has no map to read. Each field of the latest
     * "me" response is stored here in its string form.
     */
    private HashMap<String, String> mUserInfo = null;
    
    private ASocialPlatformEnvironment mPlatformEnvironment = null;
    private FacebookCallbacks mCallbacks = null;
    private AppEventsLogger mEventLogger = null;
    
    /**
     * Last session state handled by onSessionStateChange. It is used to drop repeated
     * notifications for the same state.
     */
    private SessionState mPreviousState = null;
    
    /**
     * Returns the live token of the active session, or an empty string when there is no active
     * session.
     */
    public String getAccessToken() {
		
    	Session session = Session.getActiveSession();
    	if(session != null) {
    		return session.getAccessToken();
    	}
    	
    	return "";
    }
    
    /**
     * 
     * @return app id string
     */
    public String getAppID() 
    {
    	mLog.trace("getAppID()");
    	return mAppID;
    }
    
    /**
     * Keys come from the requested fields (id, name, token_for_business). A key that the response
     * did not include returns null.
     */
    public String getUserInfo(String aDataKey) 
    {
    	mLog.trace("getUserInfo({})", aDataKey);
		return mUserInfo.get(aDataKey);
    }
    
	/**
	 * Refreshes the session's permission list first, then checks a single permission as a
	 * one-element subset. An active session is required.
	 */
	public boolean hasPermission(String aPermission)
    {
		mLog.trace("hasPermission({})", aPermission);
		
    	Session s = Session.getActiveSession();
		s.refreshPermissions();
		List<String> permissions = s.getPermissions();
		return isSubsetOf(Arrays.asList(aPermission), permissions);
    }
    
    /**
     * this will do first time system init stuff
     */
    public void init()
    {
    	mLog.trace("init()");
    	
    	// The preferences may still hold a token under "access_token". Its presence triggers the
    	// migration below.
    	mPrefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences(ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE);
    	final String access_token = mPrefs.getString("access_token", null);
    	if(access_token != null) {
    		mLog.debug("FacebookImpl.Init() - Migrating accesstoken from 2.0 to 3.0");
    		// The migration runs on the UI thread and only when no session is active yet. Writing
    		// null removes the key, so later init calls skip the migration.
    		mPlatformEnvironment.getCurrentActivity().runOnUiThread( new Runnable() {
					@Override
					public void run() {
						if(Session.getActiveSession() == null) {
							Session session = new Session(mPlatformEnvironment.getCurrentActivity());
							SharedPreferences.Editor editor  = mPrefs.edit();
							editor.putString("access_token", null);
							editor.commit();
							
							// Opening from the stored token goes through statusCallback, so the
							// migrated login is reported like any other.
							session.open(AccessToken.createFromExistingAccessToken(access_token, null, null, null, null), statusCallback);
							Session.setActiveSession(session);
						}
					}
			 });
		}
    	
    	// Restores the pending publish flag from the saved bundle. A publish permission request
    	// started before recreation can then still finish the post.
    	if(ASocial.mSavedInstanceState != null) {
    		mPendingPublishReauthorization = ASocial.mSavedInstanceState.getBoolean(PENDING_PUBLISH_KEY, false);
    	}
    	
    	mUiHelper = new UiLifecycleHelper(mPlatformEnvironment.getCurrentActivity(), statusCallback);
        // The lines below read the state of the active session after the helper's onCreate has
        // run.
        mUiHelper.onCreate(ASocial.mSavedInstanceState);
        mLog.debug("SessionState = " + com.facebook.Session.getActiveSession().getState());

        // CREATED_TOKEN_LOADED means a cached token exists but the session is not open yet. login
        // then takes its openForRead branch on the existing session.
        if(com.facebook.SessionState.CREATED_TOKEN_LOADED == com.facebook.Session.getActiveSession().getState()) {
        	// Open the session if a cached token was loaded
        	login();
        }
         
        // logPurchase checks this logger, so purchases logged before init are ignored.
        mEventLogger = AppEventsLogger.newLogger(mPlatformEnvironment.getCurrentActivity());
        mUserInfo = new HashMap<String, String>();
       
    }
    
    /**
     * activate the application
     * @param aAppID app id string
     */
    public void logAppActivate(String aAppID)
    {
    	mLog.trace("logAppActivate({})", aAppID);
    	AppEventsLogger.activateApp(mPlatformEnvironment.getCurrentActivity(), aAppID);
    }
    
    public void logAppDeactivate(String aAppID)
    {
    	mLog.trace("logAppDeactivate({})", aAppID);
    	AppEventsLogger.deactivateApp(mPlatformEnvironment.getCurrentActivity(), aAppID);
    }
    
    public void logPurchase(double aPrice, String aCurrency)
    {
    	mLog.trace("logPurchase({}, {})", aPrice, aCurrency);
    	if(mEventLogger != null)
		{
			// Currency.getInstance needs an ISO 4217 code such as "EUR" and throws
			// IllegalArgumentException for an unknown one. The price is wrapped as BigDecimal, so
			// 0.99 becomes 0.99.
			mEventLogger.logPurchase(BigDecimal.valueOf(aPrice), Currency.getInstance(aCurrency));
		}
    }
    
    /**
     * "friends" asks me/friends for id, name and picture, while "invitable_friends" sends no
     * parameters. Any other value throws before a request is built. Both lists reach the same
     * callback, and requestType tells them apart.
     */
    private void getUserFriends(final String requestType)
    {
    	final Session session = Session.getActiveSession();
    	
		String path = null;
    	Bundle params = new Bundle();
    	
    	if(requestType.equals("friends")) {
    		
    		params.putString("fields", "id,name,picture");
    		path = "me/friends";
    	}
    	else if(requestType.equals("invitable_friends")) {
    		path = "me/invitable_friends";
    		params = null;
    	}
    	else {
    		
    		throw new IllegalArgumentException(
        	          String.format("Unknown request type: %s", requestType));
    	}

    	final Request request = new Request(session, path, params, HttpMethod.GET, 
    		new Request.Callback() {
    			public void onCompleted(Response response) {
    				try {
    					GraphObject results = response.getGraphObject();
	    				// A response without a graph object or a data array ends here without any
	    				// callback. A data field that is not an array raises JSONException, which
	    				// is only logged.
	    				if (results != null) {
	    					JSONObject graphObject = results.getInnerJSONObject();
	    					if(graphObject != null) {
		    					JSONArray data = graphObject.getJSONArray("data");
		    					if(data != null) {
		    						mCallbacks.onFriendsListRetrieved(data, requestType);
		    					}
	    					}
	    				}
    				} catch (JSONException jsone) {
    					mLog.error("Error while reading JSON object", jsone);
    				}
    			}
    	});
    	
    	// The request is built on the calling thread but started on the UI thread.
    	Common.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				request.executeAsync();
			}
    	});
    }
    
    /**
     * check if aSubset is a subset of aBigSet
     * @param aSubset sub set
     * @param aBigSet big set
     * @return true if subset is subset of bigset, otherwise false
     */
    private boolean isSubsetOf(Collection<String> aSubset, Collection<String> aBigSet)
    {
        for (String string : aSubset) 
        {
            if (!aBigSet.contains(string)) 
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * perform user login
     */
    public void login()
    {
    	mLog.trace("login()");

    	// A session that is neither opened nor closed, for example one just created or holding a
    	// cached token, is opened for reading with public_profile and user_friends. SSO is tried
    	// first with a web fallback.
    	if(!Session.getActiveSession().isOpened() && !Session.getActiveSession().isClosed()) {
    		Session.getActiveSession().openForRead(
    	        new Session.OpenRequest(mPlatformEnvironment.getCurrentActivity())
    	            .setPermissions("public_profile", "user_friends")
    	            .setCallback(statusCallback)
    	            .setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK));
    	}
    	else {
    		// For an already opened or closed session, openActiveSession is called with login UI
    		// allowed. Its result also arrives through statusCallback.
    		Session.openActiveSession(mPlatformEnvironment.getCurrentActivity(), true, statusCallback);
    	}
    		
    }
    
    /**
     * perform user logout
     */
    public void logout()
    {
    	mLog.trace("logout()");
    	
    	// mAppID becomes an empty string, not null, after logout.
    	mAppID = "";
    	mAccessToken = null;
    	
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			// Clearing the token information also removes the cached token. The next init then no
			// longer finds CREATED_TOKEN_LOADED.
			session.closeAndClearTokenInformation();
		}
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	mLog.trace("onActivityResult({}, {}, {})", requestCode, resultCode, data);

    	if(mUiHelper != null) {
    		// Routes login and native dialog results to the helper. Share dialog outcomes are
    		// mapped as follows: completed with no gesture or with "cancel" counts as cancelled,
    		// completed otherwise reports post_id, not completed counts as cancelled, and an error
    		// reports a failure.
    		mUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
    		    	@Override
    		    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
    		        if (FacebookDialog.getNativeDialogDidComplete(data)) {
    		        	if (FacebookDialog.getNativeDialogCompletionGesture(data) == null ||
    		                    "cancel".equals(FacebookDialog.getNativeDialogCompletionGesture(data))) {
    		        		mCallbacks.onFacebookPostFeedCancelled();
    		        	} else {
    		        		mCallbacks.onFacebookPostFeedComplete(data.getString("post_id"));
    		        	}
    		        } else {
    		        	mCallbacks.onFacebookPostFeedCancelled();
    		        }
    		    }

    		    @Override
    		    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
    		    	mCallbacks.onFacebookPostFeedFailed(error);
    		    }

    		});
    	}
    }
    
    public void onDestroy() {
    	
    	mLog.trace("onDestroy()");
        if(mUiHelper != null) {
            mUiHelper.onDestroy();
        }
    }
    
    public void onPause() {
    	
    	mLog.trace("onPause()");
    	
    	// The helper is paused on every pause, so each of its onResume calls has its onPause.
    	if(mUiHelper != null ) {
    		mUiHelper.onPause();
    	}
    }
    
    public void onResume() {
    	
    	mLog.trace("onResume()");
    	
    	if(mUiHelper != null) {
    		mUiHelper.onResume();
    	}
    	
        // For scenarios where the main activity is launched and user
        // session is not null, the session state change notification
        // may not be triggered. Trigger it if it's open/closed.
        Session session = Session.getActiveSession();
        if (session != null &&
               (session.isOpened() || session.isClosed()) ) {
        	
            // mPreviousState filters this replay, so the host only hears about it when the state
            // differs from the last one handled.
            onSessionStateChange(session, session.getState(), null);
        }
    }
    
    public void onSaveInstanceState(Bundle outState) {

    	mLog.trace("onSaveInstanceState({})", outState);
    	// outState may be null. The pending flag is written only into a real bundle, before the
    	// helper saves its own state into the same bundle.
    	if(outState != null) {
    		outState.putBoolean(PENDING_PUBLISH_KEY, mPendingPublishReauthorization);
    	}
    	
    	ASocial.SetBundleInstance(outState);
    	
    	if(mUiHelper != null) {
    		mUiHelper.onSaveInstanceState(outState);
    	}
    }
    
    /**
     * Example: after a publish request, OPENED_TOKEN_UPDATED arrives with publish_actions granted
     * while the flag is set. The method clears the flag, publishes the stored post, refetches both
     * friend lists and the user info, and reports "OPENED_TOKEN_UPDATED".
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
    	mLog.trace("onSessionStateChange({}, {}, {})", session, state, exception);

        // User previously clicked the login button and complete the login process
        if (state != SessionState.OPENING && state != SessionState.CLOSED && mCurrentState == States.Login && session.isOpened()) {
            mCurrentState = States.LoginComplete;
        }
        
        // Everything below runs once per distinct state; a duplicate notification for the same
        // state is ignored, unless it is the token update that grants a pending publish request.
        if(!state.equals(mPreviousState) || (mPendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)
        		&& session.getPermissions().contains(PUBLISH_PERMISSION))) {
        	mPreviousState = state;
        	if(mPendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
        		
        		mPendingPublishReauthorization = false;
                mCurrentState = States.PostFeedRequestPermissionsComplete ;
                publishStory(session);
        	}
        	
        	// Every handled open state, including token updates, fetches both friend lists and the
        	// user info again, so their callbacks fire again.
        	if (session.isOpened()) {
        		mAppID = session.getApplicationId();
        		mAccessToken = session.getAccessToken();
        		getUserFriends("friends");
        		getUserFriends("invitable_friends");
        		retrieveUserInfo();
        	}
        	
        	// Fires for every handled state, closed and failed ones included, with the state's
        	// enum name such as "OPENED" or "CLOSED_LOGIN_FAILED". The exception is not passed on.
        	mCallbacks.onFacebookLoginComplete(state.toString());
        }

    }
    
    /**
     * One callback shared by the migration open, the lifecycle helper, both login paths and
     * permission requests. As a field initializer it exists before init hands it to the helper.
     */
    private Session.StatusCallback statusCallback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            onSessionStateChange(session, state, exception);
        }
    };
    
    /**
     * retrieve user info from facebook API
     */
    public void retrieveUserInfo()
    {
    	mLog.trace("retrieveUserInfo()");
    	Session session = Session.getActiveSession();
    	
    	Bundle params = new Bundle();
    	params.putString("fields", "id,name,token_for_business");
    	
    	final Request request = new Request(session, "me", params, HttpMethod.GET,
			new Request.Callback()
			{
				@Override
				public void onCompleted(Response response)
				{
					onUserInfoRequestComplete(response);
				}
			}
    	);

    	Common.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				request.executeAsync();
			}
    	});
    }
    
    public void onUserInfoRequestComplete(Response aResponse)
    {
    	mLog.trace("onUserInfoRequestComplete({})", aResponse);
    	// On error, only the message is reported and mUserInfo keeps its earlier contents.
    	if (aResponse.getError() != null)
    	{
    		mCallbacks.onUserInfoRetrievalFailed(aResponse.getError().getErrorMessage());
    	}
    	else
    	{
    		Map<String, Object> map = aResponse.getGraphObject().asMap();
    		// Entries are merged, not replaced. A response holding id and name overwrites those
    		// two keys and leaves any other stored key in place.
    		for (Map.Entry<String, Object> entry : map.entrySet())
    		{
    			mUserInfo.put(entry.getKey(), entry.getValue().toString());
    		}

    		mCallbacks.onUserInfoRetrievalSuccess();
    	}
    }
    
    /**
     * start posting to facebook wall
     * @param aPostBundle bundle contains data to be posted
     * @param aShowFeedDialog should the request be done with a dialog or quietly
     */
    public void post(Bundle aPostBundle, boolean aShowFeedDialog)
    {
    	mLog.trace("post({}, {})", aPostBundle, aShowFeedDialog);
    	
        mPostFeedBundle = aPostBundle;
        mShowFeedDialog = aShowFeedDialog;
        
        Session session = Session.getActiveSession();
        if (session != null)
        {
            publishStory();   
        }
    }   
    
    public void postPhoto(File imageFile) {
    	
    	// Only acts when the native share dialog supports photos; otherwise nothing happens and no
    	// callback fires. The tracked call's result comes back through onActivityResult.
    	if (FacebookDialog.canPresentShareDialog(mPlatformEnvironment.getCurrentActivity(), FacebookDialog.ShareDialogFeature.PHOTOS)) {	
    		// Publish the post using the Photo Share Dialog
    		FacebookDialog shareDialog = new FacebookDialog.PhotoShareDialogBuilder(mPlatformEnvironment.getCurrentActivity())
	    	        .addPhotoFiles(Arrays.asList(imageFile))
	    	        .build();
    		if(mUiHelper != null) {
    			mUiHelper.trackPendingDialogCall(shareDialog.present());
    		}
    	}
    }
    
    public void request(Bundle aParamsBundle) 
    {
    	mLog.trace("request({})", aParamsBundle);
    	
        showDialogWithoutNotificationBar("apprequests", aParamsBundle);
    }

    /**
     * A permission that is already granted causes no request and no callback.
     */
    public void requestPermission(String permission) {
    	
    	mLog.trace("requestPermission({})", permission);
    	Session session = Session.getActiveSession();
    	
    	session.refreshPermissions();
		List<String> permissions = session.getPermissions();
		List<String> permissionList = Arrays.asList(permission);
		    
		if (!isSubsetOf(permissionList, permissions)) {
			Session.NewPermissionsRequest newPermissionsRequest = 
				new Session.NewPermissionsRequest(mPlatformEnvironment.getCurrentActivity(), permissionList);
				newPermissionsRequest.setCallback(statusCallback);

			// The pending flag is set before the publish request, so the OPENED_TOKEN_UPDATED it
			// produces resumes the stored post in onSessionStateChange. Any other permission is
			// requested as a read permission.
			if(permission.equals(PUBLISH_PERMISSION)) {
				
				mPendingPublishReauthorization = true;  
		        mCurrentState = States.PostFeedRequestPermissions;
		        session.requestNewPublishPermissions(newPermissionsRequest);
			}
			else {
				session.requestNewReadPermissions(newPermissionsRequest);
			}
				
			
		}
    }
    
    /**
     * Collects the values of result keys beginning with "to", such as "to[0]" and "to[1]". The
     * order follows the bundle's key set, and a non-string value under such a key throws
     * ClassCastException.
     */
    private String[] buildInvitedFriendList(Bundle aBundle) 
    {
    	List<String> friends = new ArrayList<String>();
    	
    	for(String key :aBundle.keySet())
    	{
    		if(key.startsWith("to"))
    			friends.add((String)aBundle.get(key));
    	}
    	
    	return friends.toArray(new String[friends.size()]);
    }
    
    /**
     * helper method to get a value from a bundle or a default value if one does not exist
     * 
     * @param aBundle the bundle
     * @param aKey the key
     * @param aDefault the default to use
     * @return value in the bundle or the default value
     */
    private String getStringFromBundle(Bundle aBundle, String aKey, String aDefault)
    {
        String value = aBundle.getString(aKey);
        if(value == null)
        {
            value = aDefault;
        }
        
        return value;
    }

    /**
     * start posting to user's wall
     */
    private void publishStory(Session session)
    {    	
    	if(mShowFeedDialog) {
    		// Not using the "quietly" method implies that we will use the dialog method
        	mShowFeedDialog = false;
        	publishStoryWithDialog();
     	}
    	else if(hasPermission(PUBLISH_PERMISSION)) {
    		publishStoryQuitely();
    	}
    	else {
    		requestPermission(PUBLISH_PERMISSION);
    	}
        
    }
    
    private void publishStory() {
    	mLog.trace("publishStory()");
    	publishStory(Session.getActiveSession());
    }
    
    /**
     * POSTs the stored bundle to me/feed. On success it clears the bundle and reports the new
     * post's "id".
     */
    private void publishStoryQuitely() {
     	
     	final Request request = new Request(Session.getActiveSession(), "me/feed", mPostFeedBundle, HttpMethod.POST);
     	
     	request.setCallback(new Request.Callback() {
			
			public void onCompleted(Response response) 
			{
				FacebookRequestError error = response.getError();
                // On error the bundle is kept; the user sees a short toast and the caller gets
                // the failure.
                if (error != null) 
                {
                	Toast.makeText(mPlatformEnvironment.getCurrentActivity(), error.getErrorMessage(), Toast.LENGTH_SHORT).show();
                	mCallbacks.onFacebookPostFeedFailed(new FacebookException(error.getErrorMessage()));
                } 
                else 
                {
                    mPostFeedBundle = null;
                    mCurrentState = States.PostFeedComplete;
                    
                    try
                    {
                        GraphObject graphObject = response.getGraphObject();
                        JSONObject json = graphObject.getInnerJSONObject();
                        String story_id = json.getString("id");

                        mCallbacks.onFacebookPostFeedComplete(story_id);
                    }
                    catch (JSONException jsone)
                    {
                    	// A success response without an "id" is only logged, and no callback
                    	// fires.
                    	mLog.error("Error while getting inner JSON object", jsone);
                    }
                }
			}
		});
     	
     	Common.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				request.executeAsync();
			}
		});
     		
     }
    
    /**
     * lets user post to wall with a dialog where user can edit the posted message if he wishes
     */
    private void publishStoryWithDialog() {

    	// The native share dialog reads name, description, link, caption and picture from a copy
    	// of the bundle, using "" for any that are missing. Its result arrives through
    	// onActivityResult, so the stored bundle is not cleared here.
    	if (FacebookDialog.canPresentShareDialog(mPlatformEnvironment.getCurrentActivity(), FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
    	    // We have the app installed and it supports the native share dialog. 
    		Bundle params = new Bundle(mPostFeedBundle);
    		
    	    FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(mPlatformEnvironment.getCurrentActivity())
    	    		.setName(getStringFromBundle(params, "name", ""))
			        .setDescription(getStringFromBundle(params, "description", ""))
			        .setLink(getStringFromBundle(params, "link", ""))
			        .setCaption(getStringFromBundle(params, "caption", ""))
			        .setPicture(getStringFromBundle(params, "picture", ""))
    	    		.build();
    	    
    	    if(mUiHelper != null) {
    	    	mUiHelper.trackPendingDialogCall(shareDialog.present());
    	    }
    	} 
    	else {
    	    // There is no native facebook sharing support. So display a dialog as a fallback.
    		
    		mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() {
    			public void run() 
    			{
    				// The web fallback passes the whole stored bundle to the feed dialog.
    				WebDialog feedDlg = new WebDialog.FeedDialogBuilder(mPlatformEnvironment.getCurrentActivity(),
    					Session.getActiveSession(),
    					mPostFeedBundle) 
    				.setOnCompleteListener(new WebDialog.OnCompleteListener() 
    				{
    					@Override
    					public void onComplete(Bundle values, FacebookException error) 
    					{
    						
    						// Whatever the outcome, the bundle is cleared and the state is set
    						// before the result is reported.
    						mPostFeedBundle = null;
    						mCurrentState = States.PostFeedComplete;

    						if (error == null) 
    						{
    							final String postId = values.getString("post_id");
    							// No error and no post_id means the user closed the dialog, which
    							// is reported as cancelled.
    							if (postId != null) 
    							{
    								mCallbacks.onFacebookPostFeedComplete(postId);
    							} 
    							else 
    							{
    								mCallbacks.onFacebookPostFeedCancelled();
    							}
    						} 
    						else if (error instanceof FacebookOperationCanceledException) 
    						{
    							mCallbacks.onFacebookPostFeedCancelled();
    						} 
    						else 
    						{
    							mCallbacks.onFacebookPostFeedFailed(error);
    						}
    					}
    				}).build();
    		
    				feedDlg.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    				feedDlg.show();
    			}
    		});
    	}
    }

    /**
     * method to show the facebook requests dialog
     * 
     * @param action the action we are performing
     * @param aParamsBundle the parameters for the request
     */
    private void showDialogWithoutNotificationBar(final String action, final Bundle aParamsBundle)
    {
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                // Builds and shows the requests dialog on the UI thread with the caller's
                // parameters. mRequestDialog stays set until the listener runs.
                mRequestDialog = (new WebDialog.RequestsDialogBuilder(mPlatformEnvironment.getCurrentActivity(), Session.getActiveSession(), aParamsBundle))
                    .setOnCompleteListener(new WebDialog.OnCompleteListener()
                    	{
	                        @Override
	                        public void onComplete(Bundle values, FacebookException error)
	                        {
	                            mRequestDialog = null;
	                            // A cancellation exception is reported as cancelled, any other
	                            // error as failed, and success reports the invited ids before
	                            // completion.
	                            if ((error != null) && !(error instanceof FacebookOperationCanceledException))
	                            {
	                            	mLog.error("Error while showing RequestsDialog", error);
	                            	mCallbacks.onFacebookRequestFailed(error);
	                            }
	                            else if (error != null)
	                            {
	                                mCallbacks.onFacebookRequestCancelled();
	                            }
	                            else 
	                            {
	                            	mCallbacks.onInvitedFriendList(buildInvitedFriendList(values));
	                            	mCallbacks.onFacebookRequestComplete();
	                            }
	                        }

                    	}).build();

                mRequestDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                mRequestDialog.show();
            }
        });
    }
    
    /**
     * Must run before init and before any session or request activity, because those paths read
     * mPlatformEnvironment and call mCallbacks directly.
     */
    public void setPlatformEnvironmentAndCallbacks(ASocialPlatformEnvironment aPlatformEnvironment, FacebookCallbacks aCallbacks)
    {
        mPlatformEnvironment = aPlatformEnvironment;
        mCallbacks = aCallbacks;
    }
}

package com.nordanix.plugins.asocial.facebook;

import com.facebook.FacebookException;

import org.json.JSONArray;

/**
 * Results of the Facebook calls, handed in by the caller (Unity's C#) through the FacebookGlu
 * constructor.
 */
public interface FacebookCallbacks
{
    /** requestType is "friends" or "invitable_friends"; data is the Graph "data" array. */
    void onFriendsListRetrieved(JSONArray data, String requestType);

    /**
     * Carries no data; the fields are then read by key through FacebookGlu.GetUserInfo.
     */
    void onUserInfoRetrievalSuccess();

    void onUserInfoRetrievalFailed(String errorMessage);

    void onFacebookPostFeedComplete(String postId);

    void onFacebookPostFeedCancelled();

    void onFacebookPostFeedFailed(Exception error);

    /** The ids of the friends a request went to; sent just before onFacebookRequestComplete. */
    void onInvitedFriendList(String[] friendIds);

    /**
     * Follows onInvitedFriendList when the request went out.
     */
    void onFacebookRequestComplete();

    void onFacebookRequestCancelled();

    void onFacebookRequestFailed(FacebookException error);

    /** sessionState is the name of the session's new state, e.g. "OPENED" or "CLOSED_LOGIN_FAILED". */
    void onFacebookLoginComplete(String sessionState);
}

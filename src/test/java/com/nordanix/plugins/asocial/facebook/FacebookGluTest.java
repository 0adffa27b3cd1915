/*
 * Tests the static FacebookGlu against FacebookStandIn, whose account JSON sets the user, token,
 * granted permissions, friends, feed and the outcome of each dialog. Callbacks go to a dynamic
 * proxy that records them as strings, and idle() runs the main looper and takes the record. Before
 * each test, setUp clears the active Session and ASocial's saved state, loads the account and
 * builds the plug-in. The static calls below use that plug-in, so a new instance is needed only to
 * simulate a fresh start.
 */
package com.nordanix.plugins.asocial.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.FacebookStandIn;
import com.facebook.Session;
import com.facebook.widget.FacebookDialog;
import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FacebookGluTest {
    /**
     * The closing brace is left off so that tests can append keys. A later 'grants' or 'dialogs'
     * key then sets that account's permissions or dialog outcomes.
     */
    private static final String ACCOUNT = "{'me': {'id': 1001, 'name': 'Ann', 'token_for_business': 'tfb'}, 'token': 'tok1',"
            + " 'grants': ['public_profile', 'user_friends', 'publish_actions'],"
            + " 'friends': [{'id': '7', 'name': 'Bo'}, {'id': '8', 'name': 'Cy'}], 'invitable_friends': [{'id': 'x1'}]";

    private final List<String> calls = new ArrayList<String>();
    private ActivityController<UnityLauncherActivity> controller;
    private Activity activity;
    private FacebookCallbacks callbacks;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        activity = controller.get();
        Session.setActiveSession(null);
        ASocial.mSavedInstanceState = null;
        FacebookStandIn.account(ACCOUNT + "}");
        // A call is recorded as name(first, second). Calls with no arguments print as empty,
        // arrays are listed, and exceptions are shown by their message; any further arguments are
        // not recorded.
        callbacks = (FacebookCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {FacebookCallbacks.class}, (proxy, method, args) -> {
                    Object arg = args == null ? "" : args[0] instanceof Object[] ? Arrays.toString((Object[]) args[0])
                            : args[0] instanceof Exception ? ((Exception) args[0]).getMessage() : args[0];
                    calls.add(method.getName() + "(" + arg + (args != null && args.length > 1 ? ", " + args[1] : "") + ")");
                    return null;
                });
        // The instance is not kept: the static calls below rely on what this constructor sets up.
        new FacebookGlu(() -> activity, callbacks);
    }

    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<String>(calls);
        calls.clear();
        return got;
    }

    /**
     * Logs in and drops the callbacks that login produces, so the tests that follow see only their
     * own callbacks.
     */
    private void loggedIn() {
        FacebookGlu.Init();
        FacebookGlu.Login();
        idle();
    }

    private static Bundle post(String message) {
        Bundle post = new Bundle();
        post.putString("message", message);
        return post;
    }

    @Test
    public void logsInReadsTheUserAndPostsAndSendsRequests() {
        FacebookGlu.Init();
        FacebookGlu.Login();
        // A login reports OPENING and then OPENED, then the friends and invitable-friends lists,
        // and last the success of reading the user info.
        assertEquals(Arrays.asList("onFacebookLoginComplete(OPENING)", "onFacebookLoginComplete(OPENED)",
                "onFriendsListRetrieved([{\"id\":\"7\",\"name\":\"Bo\"},{\"id\":\"8\",\"name\":\"Cy\"}], friends)",
                "onFriendsListRetrieved([{\"id\":\"x1\"}], invitable_friends)", "onUserInfoRetrievalSuccess()"), idle());
        // The user info is flattened to strings.
        assertEquals("1001", FacebookGlu.GetUserInfo("id"));
        assertEquals("tfb", FacebookGlu.GetUserInfo("token_for_business"));
        assertEquals("tok1", FacebookGlu.GetAccessToken());
        assertEquals("000000000000000", FacebookGlu.GetAppID());
        assertTrue(FacebookGlu.HasPermission("user_friends"));

        FacebookGlu.Post(post("hi"), true);
        // With true, the post goes through a dialog. With no 'dialogs' key, the post succeeds with
        // the feed id.
        assertEquals(Arrays.asList("onFacebookPostFeedComplete(1001_1)"), idle());
        FacebookGlu.Request(new Bundle());
        // A request with no "to" invites every friend, and with "to" it invites only that id.
        assertEquals(Arrays.asList("onInvitedFriendList([7, 8])", "onFacebookRequestComplete()"), idle());
        Bundle to = new Bundle();
        to.putString("to", "8");
        FacebookGlu.Request(to);
        assertEquals(Arrays.asList("onInvitedFriendList([8])", "onFacebookRequestComplete()"), idle());

        FacebookGlu.Logout();
        assertEquals(Arrays.asList("onFacebookLoginComplete(CLOSED)"), idle());
        assertEquals("", FacebookGlu.GetAppID());
    }

    @Test
    public void aRefusedLoginReportsTheFailedStateOnce() throws Exception {
        // An empty account refuses the login, so OPENING is followed by CLOSED_LOGIN_FAILED.
        FacebookStandIn.account("{}");
        FacebookGlu.Init();
        FacebookGlu.Login();
        assertEquals(Arrays.asList("onFacebookLoginComplete(OPENING)", "onFacebookLoginComplete(CLOSED_LOGIN_FAILED)"), idle());
        // The state is sent again on resume, but each state is reported once.
        FacebookGlu.onResume();
        assertEquals(Arrays.asList(), idle());
    }

    @Test
    public void theGameActivityHandsItsPauseAndResumeToTheSession() {
        loggedIn();
        // A session change while the activity is paused reports nothing until resume, and then
        // reports the new state.
        controller.pause();
        Session.getActiveSession().closeAndClearTokenInformation();
        assertEquals(Arrays.asList(), idle());
        controller.resume();
        assertEquals(Arrays.asList("onFacebookLoginComplete(CLOSED)"), idle());
    }

    @Test
    public void theOldTokenIsMovedIntoTheSessionOnce() {
        // An access token kept under the "asocial" preferences is moved into the session at Init,
        // which opens it, and the key is removed so that the move happens only once.
        activity.getSharedPreferences("asocial", Context.MODE_PRIVATE).edit().putString("access_token", "old").commit();
        FacebookGlu.Init();
        assertEquals("onFacebookLoginComplete(OPENED)", idle().get(0));
        assertEquals("old", FacebookGlu.GetAccessToken());
        assertFalse(activity.getSharedPreferences("asocial", Context.MODE_PRIVATE).contains("access_token"));
        // The next start loads the token the session kept, and opens it without asking.
        Session.setActiveSession(null);
        new FacebookGlu(() -> activity, callbacks);
        FacebookGlu.Init();
        assertEquals("onFacebookLoginComplete(OPENED)", idle().get(0));
    }

    @Test
    public void aQuietPostAsksForThePublishPermissionAndPostsOnceGranted() throws Exception {
        // The account lacks publish_actions. A quiet post (false) then asks for that permission
        // instead of posting, reports nothing and marks the post as pending in the saved state.
        FacebookStandIn.account(ACCOUNT + ", 'grants': ['public_profile', 'user_friends']}");
        loggedIn();
        FacebookGlu.Post(post("quiet"), false);
        assertEquals(Arrays.asList(), idle());
        assertFalse(FacebookGlu.HasPermission("publish_actions"));
        Bundle saved = new Bundle();
        FacebookGlu.onSaveInstanceState(saved);
        assertTrue(saved.getBoolean("pendingPublishReauthorization"));

        // Once the account grants the permission, the token update that RequestPermission brings
        // also sends the pending post, and the post shows up in the account's feed.
        FacebookStandIn.account(ACCOUNT + "}");
        FacebookGlu.RequestPermission("publish_actions");
        List<String> got = idle();
        assertTrue(got.toString(), got.contains("onFacebookLoginComplete(OPENED_TOKEN_UPDATED)"));
        assertTrue(got.toString(), got.contains("onFacebookPostFeedComplete(1001_1)"));
        assertTrue(FacebookStandIn.account.getJSONArray("feed").toString().contains("quiet"));
    }

    @Test
    public void aQuietPostAfterAnotherGrantPostsOnceAllowedAndReportsAFailedPost() throws Exception {
        FacebookStandIn.account(ACCOUNT + ", 'grants': ['public_profile', 'user_friends', 'user_likes', 'publish_actions']}");
        loggedIn();
        FacebookGlu.RequestPermission("user_likes");
        assertTrue(idle().contains("onFacebookLoginComplete(OPENED_TOKEN_UPDATED)"));
        // The publish permission's grant comes as the same token-updated state.
        FacebookGlu.Post(post("quiet"), false);
        List<String> got = idle();
        assertTrue(got.toString(), got.contains("onFacebookPostFeedComplete(1001_1)"));

        // The server no longer knows the user, so it refuses the next post.
        FacebookStandIn.account("{'token': 'tok1'}");
        // Against an account with no user, the post fails, and the error message is passed to
        // onFacebookPostFeedFailed.
        FacebookGlu.Post(post("again"), false);
        assertEquals(Arrays.asList("onFacebookPostFeedFailed(An open session is needed for me/feed)"), idle());
    }

    @Test
    public void cancelledAndFailedDialogsAreReported() throws Exception {
        // Each dialog takes the next outcome from the list in turn: cancel, then a failure with
        // message "boom", once for posts and once for requests.
        FacebookStandIn.account(ACCOUNT + ", 'dialogs': ['cancel', 'boom', 'cancel', 'boom']}");
        loggedIn();
        FacebookGlu.Post(post("a"), true);
        FacebookGlu.Post(post("b"), true);
        FacebookGlu.Request(new Bundle());
        FacebookGlu.Request(new Bundle());
        assertEquals(Arrays.asList("onFacebookPostFeedCancelled()", "onFacebookPostFeedFailed(boom)",
                "onFacebookRequestCancelled()", "onFacebookRequestFailed(boom)"), idle());
    }

    @Test
    public void nativeShareDialogResultsComeBackThroughTheGameActivitysResult() throws Exception {
        // With the native app present, each share returns through the game activity's
        // onActivityResult. FacebookStandIn.reply carries the next outcome, and PostPhoto uses the
        // same path.
        FacebookStandIn.account(ACCOUNT + ", 'native_app': true, 'dialogs': ['ok', 'cancel', 'boom']}");
        loggedIn();
        FacebookGlu.Post(post("n"), true);
        shadowOf(activity).callOnActivityResult(FacebookDialog.REQUEST_CODE, Activity.RESULT_OK, FacebookStandIn.reply);
        FacebookGlu.PostPhoto("/tmp/shot.png");
        shadowOf(activity).callOnActivityResult(FacebookDialog.REQUEST_CODE, Activity.RESULT_OK, FacebookStandIn.reply);
        FacebookGlu.Post(post("m"), true);
        shadowOf(activity).callOnActivityResult(FacebookDialog.REQUEST_CODE, Activity.RESULT_OK, FacebookStandIn.reply);
        assertEquals(Arrays.asList("onFacebookPostFeedComplete(1001_1)", "onFacebookPostFeedCancelled()",
                "onFacebookPostFeedFailed(boom)"), idle());
    }
}

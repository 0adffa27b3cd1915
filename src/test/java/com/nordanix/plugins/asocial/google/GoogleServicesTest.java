/*
 * Tests GooglePlus sign-in, friends and sharing, and AppInvites receiving and sending, against
 * PlayServices. PlayServices holds the account, the friends, the sign-in state and the invitation
 * events. The callbacks record strings in calls, and idle() runs the main looper so that
 * connection results arrive. ReferrerReceiver keeps its result in static fields, so setUp resets
 * them together with PlayServices before each test.
 */
package com.nordanix.plugins.asocial.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.nordanix.plugins.asocial.AppInvitesCallbacks;
import com.nordanix.plugins.asocial.SocialUser;
import com.nordanix.plugins.asocial.google.Plus.GooglePlus;
import com.nordanix.plugins.asocial.google.Plus.GooglePlusCallbacks;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.PlayServices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleServicesTest {
    private Activity activity;
    private final List<String> calls = new ArrayList<>();

    /**
     * Records each connection event, and one line per friend with id, name and image URL.
     */
    private final GooglePlusCallbacks plusCallbacks = new GooglePlusCallbacks() {
        public void onConnectedToPlus() { calls.add("connected"); }
        public void onConnectionFailedToPlus() { calls.add("failed"); }
        public void onDisconnectedFromPlus() { calls.add("disconnected"); }
        public void onFriendsDataLoaded(ArrayList<SocialUser> friends) {
            for (SocialUser f : friends) {
                calls.add("friend " + f.id + " " + f.name + " " + f.imageUrl);
            }
        }
    };

    private final AppInvitesCallbacks inviteCallbacks = new AppInvitesCallbacks() {
        public void onInviteReceived(String invitationId) { calls.add("received " + invitationId); }
        public void onInviteSuccess(String[] invitationIds) { calls.add("sent " + Arrays.toString(invitationIds)); }
    };

    @Before
    public void setUp() {
        PlayServices.clear();
        ReferrerReceiver.invitationId = null;
        // These static fields keep their values from one test to the next unless they are reset
        // here.
        ReferrerReceiver.hasReferral = ReferrerReceiver.isOpenedFromPlayStore = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayServices.account("p1", "Ann", "http://127.0.0.1/ann.png");
        PlayServices.friend("p2", "Bob", "http://127.0.0.1/bob.png");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void plusSignsInSilentlyLoadsFriendsSharesAndSignsOut() {
        // With the account already signed in, init connects without a screen and then loads the
        // friends.
        PlayServices.signedIn = true;
        GooglePlus plus = new GooglePlus(() -> activity, plusCallbacks);
        plus.init();
        idle();
        assertEquals(Arrays.asList("connected", "friend p2 Bob http://127.0.0.1/bob.png"), calls);
        assertEquals("Ann", plus.getUserDisplayName());
        assertEquals("http://127.0.0.1/ann.png", plus.getUserProfilePhotoUrl());

        // The share intent carries the URL as call_to_action_url and the title as deep_link_id.
        plus.inviteToInstallApp("Play with me", "My Game", "http://127.0.0.1/game");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1/game", share.getStringExtra("call_to_action_url"));
        assertEquals("My Game", share.getStringExtra("deep_link_id"));

        plus.signOut();
        idle();
        // The third entry comes after "connected" and the friend line.
        assertEquals("disconnected", calls.get(2));
        assertFalse(PlayServices.signedIn);
    }

    @Test
    public void plusSignInGoesThroughTheActivityResult() {
        // The game activity hands the result on, as in the app.
        activity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
        GooglePlus plus = new GooglePlus(() -> activity, plusCallbacks);
        // Without a prior sign-in, init reports "disconnected", and signIn then starts the sign-in
        // screen for a result.
        plus.init();
        idle();
        plus.signIn();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(940851, signIn.requestCode);
        // A refused result reports "failed", and the accepted result that follows connects and
        // loads the friends.
        shadowOf(activity).receiveResult(signIn.intent, PlayServices.answerSignIn(false), null);
        shadowOf(activity).receiveResult(signIn.intent, PlayServices.answerSignIn(true), null);
        idle();
        assertEquals(Arrays.asList("disconnected", "failed", "connected", "friend p2 Bob http://127.0.0.1/bob.png"), calls);
    }

    @Test
    public void referrerInvitationIsConvertedOnceConnected() {
        // A broadcast with any action other than INSTALL_REFERRER is ignored, even when it carries
        // a referrer.
        new ReferrerReceiver().onReceive(activity, new Intent("android.intent.action.VIEW").putExtra("referrer", "invitation_id=x"));
        assertFalse(ReferrerReceiver.hasReferral);
        assertNull(ReferrerReceiver.invitationId);

        Intent referrer = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(activity.getPackageName());
        // The manifest must register ReferrerReceiver for the install-referrer broadcast in this
        // package.
        assertEquals(ReferrerReceiver.class.getName(),
                activity.getPackageManager().queryBroadcastReceivers(referrer, 0).get(0).activityInfo.name);
        new ReferrerReceiver().onReceive(activity, referrer.putExtra("referrer", "invitation_id=inv1&deep_link_id=level3"));
        assertTrue(ReferrerReceiver.hasReferral && ReferrerReceiver.isOpenedFromPlayStore);
        // AppInvites converts the invitation only after the connection arrives on the main looper,
        // so no event exists until idle().
        new AppInvites(() -> activity, inviteCallbacks).init();
        assertTrue(PlayServices.invitationEvents.isEmpty());
        idle();
        // The invitation is reported to PlayServices as installed and then converted, and the game
        // is told once that it was received.
        assertEquals(Arrays.asList("installed inv1", "converted inv1"), PlayServices.invitationEvents);
        assertEquals(Arrays.asList("received inv1"), calls);
    }

    @Test
    public void sentInvitationsAreReported() {
        AppInvites invites = new AppInvites(() -> activity, inviteCallbacks);
        invites.init();
        idle();
        invites.show("Join me", "Come and play");
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("Come and play", screen.intent.getStringExtra("message"));
        // A cancelled invite screen reports nothing, and an OK result reports the ids it carries.
        invites.onActivityResult(screen.requestCode, Activity.RESULT_CANCELED, null);
        invites.onActivityResult(screen.requestCode, Activity.RESULT_OK, PlayServices.inviteScreen(new String[] {"i1", "i2"}));
        assertEquals(Arrays.asList("sent [i1, i2]"), calls);
    }
}

/*
 * Drives PlayGameServicesGlu's static entry points the way the game side does, under Robolectric,
 * after seeding PlayServices with accounts, scores, achievements, requests, quests, stats and
 * saved games. The tests then check the strings collected in UnityPlayer.messages and the values
 * the getters return. setUp builds the launcher activity and wires a new PlayGameServicesGlu to it
 * and to callbacks prefixed "PGS". It then runs Init and empties the message list, so each test
 * starts signed out and sees only its own messages. Most calls only queue work on the main looper,
 * so every step is followed by idle() before anything is asserted.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.unity.UnityPlayGameServicesCallbacks;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.PlayServices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayGameServicesGluTest {
    /**
     * The launcher activity every test shares; the plug-in reaches it through the supplier lambda,
     * and sign-in screens and results go through it.
     */
    private Activity activity;
    /**
     * Kept so tests can read values the callbacks parse, such as the session count and spend
     * percentile from gamer stats.
     */
    private UnityPlayGameServicesCallbacks callbacks;

    /**
     * Clears PlayServices before seeding it, so nothing carries over between tests. Bob's 900 is
     * seeded so the leaderboard holds two rows once Ann submits.
     */
    @Before
    public void setUp() {
        PlayServices.clear();
        activity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
        PlayServices.account("p1", "Ann", null);
        PlayServices.score("LB_HIGH_SCORES", "p2", "Bob", 900);
        callbacks = new UnityPlayGameServicesCallbacks("PGS");
        // The instance is not kept; the static calls that follow rely on what this construction
        // sets up.
        new PlayGameServicesGlu(() -> activity, callbacks);
        PlayGameServicesGlu.Init(1);
        // Init's queued work must run before the list is cleared, or its messages would show up in
        // the first assertions of every test.
        idle();
        UnityPlayer.messages.clear();
    }

    /**
     * Runs everything queued on the main looper, so posted callbacks, dialogs and started
     * activities exist before a test looks at them.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Completes a full sign-in: SignIn must open the SIGN_IN screen for a result, and the seeded
     * answer is fed back to the activity. The final idle lets the connection callbacks and the
     * loads that follow them run.
     */
    private void signIn() {
        PlayGameServicesGlu.SignIn();
        idle();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.SIGN_IN", screen.intent.getAction());
        // The game activity hands the result on through ASocial, as in the app.
        shadowOf(activity).receiveResult(screen.intent, PlayServices.answerSignIn(true), null);
        idle();
    }

    /**
     * Reads the auto-login flag the plug-in keeps in the "asocial" preferences; a missing key
     * reads as false, the same as signed out.
     */
    private boolean autoLogin() {
        return activity.getSharedPreferences("asocial", 0).getBoolean("GGS_AutoLogin", false);
    }

    /**
     * Ann submits under the resource name and the load asks for the service id, so Ann's row only
     * appears if the name maps to LB_HIGH_SCORES. Rows read rank|name|score|player, highest score
     * first: Ann's 1000 ranks 1 and Bob's 900 ranks 2.
     */
    @Test
    public void signsInSubmitsLoadsScoresAndSignsOut() {
        signIn();
        assertTrue(PlayGameServicesGlu.SignedIn());
        assertTrue(autoLogin());
        assertEquals("PGS onConnectedToPGS ", UnityPlayer.messages.get(0));
        assertEquals("Ann", PlayGameServicesGlu.GetDisplayName());

        PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 1000, false);
        PlayGameServicesGlu.LoadTopScores("LB_HIGH_SCORES", 0, 2, 10);
        idle();
        assertTrue(UnityPlayer.messages.contains("PGS onLeaderboardScoresRetrievalComplete LB_HIGH_SCORES|0"));
        assertEquals(2, PlayGameServicesGlu.GetCountForRetrievedLeaderboards("LB_HIGH_SCORES"));
        assertEquals("1|Ann|1000|p1", PlayGameServicesGlu.GetLeaderboardInfoForIndex("LB_HIGH_SCORES", 0));
        assertEquals("2|Bob|900|p2", PlayGameServicesGlu.GetLeaderboardInfoForIndex("LB_HIGH_SCORES", 1));
        // An index past the last row and a leaderboard never loaded both give an empty string
        // rather than failing.
        assertEquals("", PlayGameServicesGlu.GetLeaderboardInfoForIndex("LB_HIGH_SCORES", 2));
        assertEquals("", PlayGameServicesGlu.GetLeaderboardInfoForIndex("LB_OTHER", 0));

        PlayGameServicesGlu.SignOut();
        idle();
        assertFalse(PlayGameServicesGlu.SignedIn());
        assertFalse(autoLogin());
        assertTrue(UnityPlayer.messages.contains("PGS onDisconnectedFromPGS "));
        // Signing out also drops the scores retrieved earlier, not just the signed-in state and
        // the auto-login flag.
        assertEquals("", PlayGameServicesGlu.GetLeaderboardInfoForIndex("LB_HIGH_SCORES", 0));
    }

    @Test
    public void signedOutCallsWarnOncePerHandle() {
        // While signed out, the first call on a handle shows a warning and the score never reaches
        // the service.
        PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 1000, false);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Leaderboards not available", shadowOf(dialog).getTitle().toString());
        assertFalse(PlayServices.leaderboard("LB_HIGH_SCORES").containsKey("p1"));
        ShadowAlertDialog.reset();
        // After the leaderboard warning, these achievement calls show nothing more on the same
        // handle, so the warning is once per handle, not once per kind.
        PlayGameServicesGlu.UnlockAchievement("achievement_first_contract", false);
        PlayGameServicesGlu.LoadAchievements(false);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A second Init gives a new handle, and with it a fresh warning.
        PlayGameServicesGlu.Init(1);
        idle();
        // This call, with true as its last argument, leaves no dialog; the next call, with false,
        // shows the achievements warning.
        PlayGameServicesGlu.UpdateAchievement("achievement_sharpshooter", 10f, true);
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        PlayGameServicesGlu.UnlockAchievement("achievement_first_contract", false);
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Achievements not available", shadowOf(dialog).getTitle().toString());
        // The positive button of the warning starts the sign-in screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("com.google.android.gms.SIGN_IN", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /**
     * Clearing the static handle through reflection puts the plug-in back in the state it has
     * before Init. With no handle, both show requests still warn, each with its own title.
     */
    @Test
    public void theScreensAskedForBeforeInitShowTheSignInWarning() throws Exception {
        // As when the app starts: the plug-in is made, Init has not run yet.
        Field handle = PlayGameServicesGlu.class.getDeclaredField("pgsHandle");
        handle.setAccessible(true);
        handle.set(null, null);
        PlayGameServicesGlu.onShowAchievementsRequested();
        idle();
        assertEquals("Achievements not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        PlayGameServicesGlu.onShowLeaderboardsRequested();
        idle();
        assertEquals("Leaderboards not available", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /**
     * Only resource names map to service ids. 700 under leaderboard_high_scores is stored as p1's
     * score, while 5000 sent with the raw id LB_HIGH_SCORES is not. Likewise, progress asked for
     * by the service id reads 0.
     */
    @Test
    public void resourceNamesResolveToServiceIds() {
        PlayServices.achievement("ACH_FIRST_CONTRACT", 0, 0, false);
        PlayServices.achievement("ACH_SHARPSHOOTER", 2, 10, false);
        signIn();
        PlayGameServicesGlu.SubmitScore("leaderboard_high_scores", 700, true);
        PlayGameServicesGlu.SubmitScore("LB_HIGH_SCORES", 5000, true);
        assertEquals(Long.valueOf(700), PlayServices.leaderboard("LB_HIGH_SCORES").get("p1"));

        PlayGameServicesGlu.UnlockAchievement("achievement_first_contract", true);
        PlayGameServicesGlu.LoadAchievements(true);
        idle();
        // Progress is read from the last load, which is why achievements are loaded again after
        // the update: the updated one reads 50 and the unlocked one reads 100.
        PlayGameServicesGlu.UpdateAchievement("achievement_sharpshooter", 50f, true);
        PlayGameServicesGlu.LoadAchievements(true);
        idle();
        assertEquals(50f, PlayGameServicesGlu.GetAchievementProgress("achievement_sharpshooter"), 0.01f);
        assertEquals(100f, PlayGameServicesGlu.GetAchievementProgress("achievement_first_contract"), 0.01f);
        assertEquals(0f, PlayGameServicesGlu.GetAchievementProgress("ACH_SHARPSHOOTER"), 0.01f);
        assertTrue(UnityPlayer.messages.contains("PGS onAchievementsRetrievalComplete "));
    }

    /**
     * Gifts and wishes are told apart by request type: 1 is a gift and 2 a wish. A gift getter
     * asked about a wish id returns 0.
     */
    @Test
    public void giftsAndWishesAreKeptUntilAccepted() throws Exception {
        PlayServices.request("g1", 1, "p2", "Bob", new String[] {"gold", "50"}, 1000, 9000);
        PlayServices.request("w1", 2, "p3", "Cid", new String[] {"ammo"}, 2000, 8000);
        signIn();
        assertTrue(UnityPlayer.messages.containsAll(Arrays.asList("PGS OnNewGiftsReceived ", "PGS OnNewWishesReceived ")));
        assertArrayEquals(new String[] {"g1"}, PlayGameServicesGlu.getNewGiftRequestIds());
        assertArrayEquals(new String[] {"gold", "50"}, PlayGameServicesGlu.getNewGiftRequestPayloadForRequestID("g1"));
        assertEquals("Bob", PlayGameServicesGlu.getNewGiftRequestSenderDisplayNameForRequestID("g1"));
        assertEquals(2, PlayGameServicesGlu.getNewWishTypeForRequestID("w1"));
        assertEquals(0, PlayGameServicesGlu.getNewGiftTypeForRequestID("w1"));

        UnityPlayer.messages.clear();
        // After resume, only the gifts message appears, because the one new request is a gift.
        PlayServices.request("g2", 1, "p2", "Bob", new String[] {"gems"}, 3000, 7000);
        PlayGameServicesGlu.onResume();
        idle();
        assertEquals(Arrays.asList("PGS OnNewGiftsReceived "), UnityPlayer.messages);

        // A request can be accepted directly by id, or picked in the inbox screen and returned
        // through onActivityResult. An unknown id is passed too, and the assertions after it still
        // hold.
        PlayGameServicesGlu.acceptPendingRequest("g1");
        PlayGameServicesGlu.acceptPendingRequest("unknown");
        PlayGameServicesGlu.onActivityResult(ASocial.RC_SHOW_INBOX, Activity.RESULT_OK, PlayServices.inboxPick(new String[] {"w1"}));
        idle();
        // An accepted request's payload reaches the game joined with "|", so {"gold", "50"}
        // arrives as gold|50.
        assertTrue(UnityPlayer.messages.containsAll(Arrays.asList("PGS onGiftAccepted gold|50", "PGS onWishAccepted ammo")));
        assertArrayEquals(new String[] {"g2"}, PlayGameServicesGlu.getNewGiftRequestIds());
        assertArrayEquals(new String[0], PlayGameServicesGlu.getNewWishRequestIds());
        // Accepted requests move from the new lists to the pending-accepted list, where they are
        // read by id even though the getter names say index. g2 was never accepted and stays new.
        assertArrayEquals(new String[] {"g1", "w1"}, PlayGameServicesGlu.getPendingAcceptedRequestIds());
        assertTrue(PlayGameServicesGlu.getPendingAcceptedRequestisConsumedForIndex("g1"));
        assertEquals("Cid", PlayGameServicesGlu.getPendingAcceptedRequestSenderDisplayNameForIndex("w1"));
    }

    @Test
    public void questsAndStatsReachTheGame() {
        PlayServices.quest("q1", "First Blood", "Finish a contract", "m1");
        // Stats go in as a float array; the session count is read from the fifth value (40) and
        // the spend percentile from the seventh (0.75).
        PlayServices.stats(new float[] {12.5f, 0.25f, 3, 2, 40, 0.5f, 0.75f, 0.1f});
        signIn();
        assertTrue(UnityPlayer.messages.containsAll(Arrays.asList("PGS onQuestsLoaded 1", "PGS OnGamerStatsLoaded ")));
        assertEquals(40, callbacks.getNumberOfSessions());
        assertEquals(0.75f, callbacks.getSpendPercentile(), 0.001f);

        UnityPlayer.messages.clear();
        // Completing the same quest twice reports the completion both times. A reward claimed
        // message follows the first, and a previously claimed message follows the second. The
        // quest text lists id, name, fourth argument, then third argument.
        PlayServices.completeQuest("q1");
        idle();
        PlayServices.completeQuest("q1");
        idle();
        assertEquals(Arrays.asList("PGS onQuestCompleted q1|First Blood|m1|Finish a contract", "PGS onQuestRewardClaimed ",
                "PGS onQuestCompleted q1|First Blood|m1|Finish a contract", "PGS onQuestRewardPreviouslyClaimed "), UnityPlayer.messages);
    }

    @Test
    public void cloudConflictKeepsTheChosenCopy() {
        // Before sign-in, a cloud load only asks for a reconnect.
        PlayGameServicesGlu.loadFromCloud();
        assertEquals("PGS onCloudReconnectRequired 2|0", UnityPlayer.messages.get(0));
        // A saved game holding both a server and a device copy is reported as a conflict carrying
        // the device copy first.
        PlayServices.savedGame("cloudSave", 3, "server", "device");
        signIn();
        PlayGameServicesGlu.loadFromCloud();
        idle();
        // Resolving with false keeps the server copy. The success message's second field is one
        // past the saved game's 3, because the resolution is written back.
        PlayGameServicesGlu.ResolveConflict(false);
        idle();
        assertTrue(UnityPlayer.messages.contains("PGS onCloudConflict 4004|cloudSave|device|server"));
        assertTrue(UnityPlayer.messages.contains("PGS onCloudLoadSuccessPostConflictResolution 0|4"));
        assertEquals("server", cloudSave());

        PlayServices.savedGame("cloudSave", 4, "server", "device");
        PlayGameServicesGlu.loadFromCloud();
        idle();
        // Resolving with true keeps the device copy, and it is also written to PlayServices. The
        // repeated call still leaves a single result: version 5 and the device copy.
        PlayGameServicesGlu.ResolveConflict(true);
        PlayGameServicesGlu.ResolveConflict(true);
        idle();
        assertTrue(UnityPlayer.messages.contains("PGS onCloudLoadSuccessPostConflictResolution 0|5"));
        assertEquals("device", cloudSave());
        assertEquals("device", PlayServices.savedGame("cloudSave"));

        // With no device copy, there is no conflict, and the load reports the saved game's own
        // number, 6. The save that follows reports 7 and replaces the local copy.
        PlayServices.savedGame("cloudSave", 6, "server", null);
        PlayGameServicesGlu.loadFromCloud();
        idle();
        assertEquals("PGS onCloudLoadSuccess 0|6", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        PlayGameServicesGlu.saveToCloud("Level 2", "level=2".getBytes(StandardCharsets.UTF_8), new int[0], 0, 0);
        idle();
        assertEquals("PGS onCloudPushSuccess 0|7", UnityPlayer.messages.get(UnityPlayer.messages.size() - 1));
        assertEquals("level=2", cloudSave());
    }

    /**
     * The local cloud copy as UTF-8 text, for comparing against the strings the tests stored.
     */
    private static String cloudSave() {
        return new String(PlayGameServicesGlu.GetcloudSave(), StandardCharsets.UTF_8);
    }
}

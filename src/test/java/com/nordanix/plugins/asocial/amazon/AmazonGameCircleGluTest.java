/*
 * Tests the static AmazonGameCircleGlu against GameCircleStandIn, whose JSON state sets the
 * player, the achievements and the leaderboards and records the pop-up location. Callbacks reach a
 * dynamic proxy that records each call as a string, and idle() runs queued main-looper work and
 * takes the record. Each test first resets mIsInitialized by reflection and sets the state again,
 * so the order of the tests does not matter.
 */
package com.nordanix.plugins.asocial.amazon;

import android.app.Activity;
import android.os.Looper;

import com.amazon.ags.api.GameCircleStandIn;
import com.nordanix.plugins.asocial.SocialUser;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonGameCircleGluTest {
    /**
     * The closing brace is left off and each use appends it. The board "top" holds Bo at 500 and
     * Cy at 100, and "win" starts at 40 percent and hidden.
     */
    private static final String STATE = "{'player': {'id': 'p1', 'alias': 'Ann', 'avatar': 'a.png'},"
            + " 'achievements': {'win': {'title': 'Win', 'progress': 40, 'hidden': true}},"
            + " 'leaderboards': {'top': [{'id': 'p2', 'alias': 'Bo', 'score': 500}, {'id': 'p3', 'alias': 'Cy', 'score': 100}]}";

    private final List<String> calls = new ArrayList<String>();
    private Activity activity;
    private AmazonGameCircleCallbacks callbacks;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(UnityLauncherActivity.class).setup().get();
        GameCircleStandIn.state(STATE + "}");
        // The plug-in is static: each test starts with it not initialised.
        Field initialized = AmazonGameCircleGlu.class.getDeclaredField("mIsInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // Each recorded entry is the method name followed by its arguments. A SocialUser is
        // written as id/name/imageUrl, so a player with no fields prints as "//". The proxy
        // returns null, which fits only callbacks that return void.
        callbacks = (AmazonGameCircleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AmazonGameCircleCallbacks.class}, (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args) {
                        call.append(' ').append(arg instanceof SocialUser
                                ? ((SocialUser) arg).id + "/" + ((SocialUser) arg).name + "/" + ((SocialUser) arg).imageUrl : arg);
                    }
                    calls.add(call.toString());
                    return null;
                });
    }

    /**
     * Runs everything queued on the main looper, returns the calls recorded so far and clears the
     * record for the next step.
     */
    private List<String> idle() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> got = new ArrayList<String>(calls);
        calls.clear();
        return got;
    }

    /**
     * Every successful Init has to report exactly one ready callback with true.
     */
    private void init(int featureSet) {
        AmazonGameCircleGlu.Init(() -> activity, callbacks, featureSet, true);
        assertEquals(Arrays.asList("onAmazonGamesClientServiceReady true"), idle());
    }

    @Test
    public void beforeInitPauseAndResumeStartNothing() {
        idle();
        // Before Init, a resume call must post nothing, which is why the looper is still idle
        // afterwards.
        AmazonGameCircleGlu.onPause(false);
        // Nothing asks the service to start.
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    @Test
    public void theServiceReportsNotReadyAndComesBackOnResume() throws Exception {
        // When the status is not opted in, Init reports ready as false. After the state is
        // restored, pause (true) and then resume (false) bring one ready-true callback.
        GameCircleStandIn.state("{'status': 'SERVICE_NOT_OPTED_IN'}");
        AmazonGameCircleGlu.Init(() -> activity, callbacks, 6, false);
        assertEquals(Arrays.asList("onAmazonGamesClientServiceReady false"), idle());
        GameCircleStandIn.state(STATE + "}");
        AmazonGameCircleGlu.onPause(true);
        AmazonGameCircleGlu.onPause(false);
        assertEquals(Arrays.asList("onAmazonGamesClientServiceReady true"), idle());
    }

    @Test
    public void leaderboardsSubmitAndReadBackRankedScores() throws Exception {
        init(6);
        // After 300 and then 200, the player's score reads back as 300, ranked 2nd between 500 and
        // 100. The list becomes Bo, p1 and Cy, so index 1 is p1 and index 2 is rank 3 with 100.
        AmazonGameCircleGlu.SubmitScore("top", 300);
        AmazonGameCircleGlu.SubmitScore("top", 200);
        AmazonGameCircleGlu.GetLBRank("top", "GLOBAL_ALL_TIME");
        AmazonGameCircleGlu.GetLBScore("top", "FRIENDS_ALL_TIME");
        AmazonGameCircleGlu.getLeaderboards("top", "GLOBAL_WEEK");
        assertEquals(Arrays.asList("onSubmitScoreComplete top|true", "onSubmitScoreComplete top|true",
                "onGetLBRankComplete top 2", "onGetLBScoreComplete top 300", "onLeaderboardRetrievedSuccessfully top GLOBAL_WEEK 3"), idle());
        assertEquals("p1", AmazonGameCircleGlu.getLeaderboardPlayerId(1));
        assertEquals("Bo", AmazonGameCircleGlu.getLeaderboardPlayerName(0));
        assertEquals(3, AmazonGameCircleGlu.getLeaderboardRank(2));
        assertEquals(100, AmazonGameCircleGlu.getLeaderboardScore(2));

        // For an unknown board, the submit fails and the retrieval reports NOT_FOUND, while
        // GetLBRank gives no callback at all.
        AmazonGameCircleGlu.SubmitScore("nope", 1);
        AmazonGameCircleGlu.getLeaderboards("nope", "GLOBAL_DAY");
        AmazonGameCircleGlu.GetLBRank("nope", "GLOBAL_DAY");
        assertEquals(Arrays.asList("onSubmitScoreComplete nope|false", "onLeaderboardRetrievalFailed nope NOT_FOUND"), idle());
        // The last good list stays readable.
        assertEquals("Cy", AmazonGameCircleGlu.getLeaderboardPlayerName(2));
    }

    @Test
    public void achievementsUnlockOnlyWithTheFeatureAskedFor() throws Exception {
        init(6);
        // Raising "win" to 100 unlocks it, so the checks report unlocked, hidden as set in the
        // state, and 100.0 percent. An unknown id fails its update, and asking whether it is
        // unlocked gives no callback.
        AmazonGameCircleGlu.UpdateProgress("win", 100);
        AmazonGameCircleGlu.IsAchievementUnlocked("win");
        AmazonGameCircleGlu.IsAchievementHidden("win");
        AmazonGameCircleGlu.GetAchivementPercentileComplete("win");
        AmazonGameCircleGlu.UpdateProgress("nope", 10);
        AmazonGameCircleGlu.IsAchievementUnlocked("nope");
        assertEquals(Arrays.asList("onUpdateProgressComplete win|true", "onAchievementUnlockedComplete true",
                "onAchievementHiddenComplete true", "onGetAchivementPercentileComplete 100.0", "onUpdateProgressComplete nope|false"), idle());

        // The only difference between 6 and 4 is the bit worth 2. Without it, the same update that
        // worked before is refused.
        init(4);
        AmazonGameCircleGlu.UpdateProgress("win", 100);
        assertEquals(Arrays.asList("onUpdateProgressComplete win|false"), idle());
    }

    @Test
    public void thePlayerAndThePopUpLocation() throws Exception {
        init(0);
        AmazonGameCircleGlu.loadPlayerInfo();
        assertEquals(Arrays.asList("onPlayerInfoRetrievalComplete p1/Ann/a.png"), idle());
        // Once the player is gone, the callback still comes, carrying an empty id, name and image
        // URL.
        GameCircleStandIn.state.remove("player");
        AmazonGameCircleGlu.loadPlayerInfo();
        assertEquals(Arrays.asList("onPlayerInfoRetrievalComplete //"), idle());

        // Pop-up location codes map to names: 4 gives TOP_CENTER and 9 gives BOTTOM_LEFT.
        AmazonGameCircleGlu.SetPopUpLocation(4);
        assertEquals("TOP_CENTER", GameCircleStandIn.state.getString("popup"));
        AmazonGameCircleGlu.SetPopUpLocation(9);
        assertEquals("BOTTOM_LEFT", GameCircleStandIn.state.getString("popup"));
    }
}

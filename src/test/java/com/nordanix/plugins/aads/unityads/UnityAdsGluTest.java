/*
 * Exercises UnityAdsGlu's preload, show, reward and resume paths, steering UnityAds through the
 * system properties unityads.zones and unityads.skipped. The zone list marks only rewardedVideo
 * with an asterisk, and in these tests only views in that zone, watched without skipping, emit a
 * reward. Each start builds a fresh UnityAdsGlu, runs init with the main looper idled, and
 * attaches a new subscriber to its rewards. Rewards are compared by identity, which is why two
 * distinct instances exist.
 */
package com.nordanix.plugins.aads.unityads;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.plugins.aads.Reward;
import com.unity3d.ads.android.UnityAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import rx.observers.TestSubscriber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsGluTest {
    private final Reward defaultReward = new Reward() {};
    private final Reward bonusReward = new Reward() {};
    private Activity activity;
    private TestSubscriber<Reward> rewards;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // System properties persist across tests, and some tests change them, so each test starts
        // from these values.
        System.setProperty("unityads.zones", "video,rewardedVideo*");
        System.setProperty("unityads.skipped", "false");
    }

    /**
     * Maps bonus and extra to rewardedVideo and missing to a zone the SDK does not list; only
     * bonus has its own reward and its own user id, so extra shows how the defaults apply.
     */
    private UnityAdsGlu start(String defaultZone) {
        Map<String, String> zones = new HashMap<>();
        zones.put("bonus", "rewardedVideo");
        zones.put("extra", "rewardedVideo");
        zones.put("missing", "noSuchZone");
        UnityAdsGlu glu = new UnityAdsGlu(() -> activity, defaultZone, zones, defaultReward,
                Collections.singletonMap("bonus", bonusReward), "user-1",
                Collections.singletonMap("bonus", "bonus-user"), false);
        glu.init("game-1");
        // Idling lets init work posted to the main thread finish before any preload or show.
        shadowOf(Looper.getMainLooper()).idle();
        rewards = new TestSubscriber<>();
        glu.getRewards().subscribe(rewards);
        return glu;
    }

    /**
     * Idles after subscribing so the show's result has arrived by the time the caller asserts.
     */
    private TestSubscriber<Integer> show(UnityAdsGlu glu, String placement) {
        TestSubscriber<Integer> shown = new TestSubscriber<>();
        glu.show(placement).subscribe(shown);
        shadowOf(Looper.getMainLooper()).idle();
        return shown;
    }

    @Test
    public void preloadsShowsAndRewardsAPlacement() {
        UnityAdsGlu glu = start("video");
        TestSubscriber<Object> preloaded = new TestSubscriber<>();
        glu.preload("bonus").subscribe(preloaded);
        preloaded.assertValue("bonus");
        preloaded.assertCompleted();

        TestSubscriber<Integer> shown = show(glu, "bonus");
        shown.assertValue(10);
        shown.assertCompleted();
        // bonus has its own reward, so that reward is emitted instead of the default.
        rewards.assertValue(bonusReward);

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        // The supplier reads this field, so resume must pass the new activity on to UnityAds.
        activity = next;
        glu.resume();
        assertSame(next, UnityAds.currentActivity);
    }

    @Test
    public void placementsMapToTheirZoneOrTheDefault() {
        assertEquals("rewardedVideo", start("video").mapPlacement("bonus"));
        // A placement without a mapping falls back to the default zone, and with no default the
        // mapping is null.
        assertEquals("video", start("video").mapPlacement("other"));
        assertNull(start(null).mapPlacement("other"));
    }

    @Test
    public void preloadFailsWhenUnmappedOrNotAvailable() {
        TestSubscriber<Object> unmapped = new TestSubscriber<>();
        // With neither a mapping nor a default zone, preload fails with IllegalArgumentException.
        start(null).preload("other").subscribe(unmapped);
        unmapped.assertError(IllegalArgumentException.class);

        TestSubscriber<Object> unknownZone = new TestSubscriber<>();
        start(null).preload("missing").subscribe(unknownZone);
        assertEquals("Ads are not available.", unknownZone.getOnErrorEvents().get(0).getMessage());

        // With an empty zone list, even the mapped bonus placement is not available.
        System.setProperty("unityads.zones", "");
        TestSubscriber<Object> noZones = new TestSubscriber<>();
        start("video").preload("bonus").subscribe(noZones);
        assertEquals("Ads are not available.", noZones.getOnErrorEvents().get(0).getMessage());
    }

    @Test
    public void rewardsOnlyIncentivizedZonesWatchedToTheEnd() {
        UnityAdsGlu glu = start("video");
        // other maps to video, which has no asterisk, so the show completes without a reward.
        show(glu, "other").assertCompleted();
        rewards.assertNoValues();

        System.setProperty("unityads.skipped", "true");
        // A skipped view completes the show without a reward.
        show(glu, "bonus").assertCompleted();
        rewards.assertNoValues();

        System.setProperty("unityads.skipped", "false");
        // extra reaches the incentivized zone but has no reward of its own, so the default reward
        // is emitted.
        show(glu, "extra");
        rewards.assertValues(defaultReward);
    }

    @Test
    public void aShowTheSdkRefusesFails() {
        UnityAdsGlu glu = start("video");
        TestSubscriber<Integer> first = new TestSubscriber<>();
        // Subscribing without idling leaves this show pending, so the next show reaches the SDK
        // while it is still busy; the error names video, the zone that other maps to.
        glu.show("bonus").subscribe(first);
        TestSubscriber<Integer> second = show(glu, "other");
        first.assertCompleted();
        second.assertNoValues();
        assertEquals("Failed to show zone video", second.getOnErrorEvents().get(0).getMessage());
    }

    @Test
    public void eachPlacementShowsWithItsOwnUserId() {
        // The sid show option is the default user id for unlisted placements and the per-placement
        // id for bonus.
        UnityAdsGlu glu = start("video");
        show(glu, "other");
        assertEquals("user-1", UnityAds.showOptions.get("sid"));
        show(glu, "bonus");
        assertEquals("bonus-user", UnityAds.showOptions.get("sid"));
    }
}

/*
 * Drives the gifting flow against a local HTTP server that serves the files written into a
 * temporary folder: a small PNG and gifting.json, which lists the campaigns and redeemable codes.
 * Tests call Gifting.init and then launch, GiftingActivity, Campaign or markUsed, and check the
 * strings that reach UnityPlayer.messages or the server's answer to a code check. Gifting keeps
 * static state, so setUp clears the message list and tearDown calls Gifting.destroy and stops the
 * server before the next test. Work finishes on other threads and through the main looper, so the
 * helpers poll and idle the looper instead of asserting at once.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.nordanix.contractkiller3.R;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GiftingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Activity unity;
    private String url;

    @Before
    public void setUp() throws Exception {
        unity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        File root = folder.getRoot();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is needed so that the downloaded campaign image decodes into a bitmap.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(root, "a.png").toPath(), png.toByteArray());
        // Campaign 7 is complete and owns both codes, while campaign 8 has only an id and a name;
        // the tests expect that entry to be left out, leaving one campaign.
        Files.write(new File(root, "gifting.json").toPath(), ("{\"campaigns\": ["
                + "{\"id\": 7, \"name\": \"Summer\", \"endTime\": 0, \"imageSmall\": \"${server}/a.png\","
                + " \"imageSizeSmall\": 0, \"imageLarge\": \"\", \"imageSizeLarge\": 0}, {\"id\": 8, \"name\": \"Bad\"}],"
                + " \"codes\": {\"SUMMER100\": {\"campaign\": 7, \"type\": \"gold\", \"data\": \"100\"},"
                + " \"SUMMER200\": {\"campaign\": 7, \"type\": \"gold\", \"data\": \"200\"}}}").getBytes());
        // The base URL ends in a slash, so endpoint names such as Gifting_Code/ are appended
        // directly to it.
        url = StandInServer.start(root).url() + "/gifting/";
        // Tests compare the whole message list, so messages from earlier tests must not remain.
        UnityPlayer.messages.clear();
    }

    @After
    public void tearDown() {
        // A second init is ignored, so without destroy the next test's init would keep this test's
        // URL and callbacks.
        Gifting.destroy();
        StandInServer.stop();
    }

    /**
     * Polls for up to 5 seconds, idling the main looper between checks so posted callbacks can
     * run, then asserts the condition so that a timeout fails the test.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long until = System.currentTimeMillis() + 5000;
        while (!done.call() && System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /** The server's answer to a check of the code. */
    private JSONObject check(String code) throws Exception {
        // The lambda can only write through a final holder; the latch blocks until the
        // asynchronous callback has stored the body.
        final String[] answer = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        // Posts {"code": "<code>"} to the code-check endpoint and returns its JSON answer, so
        // tests can read fields such as error and data.
        new Http().Query(url + "Gifting_Code/", "{\"code\": \"" + code + "\"}", body -> {
            answer[0] = body;
            done.countDown();
        }, unity);
        done.await(5, TimeUnit.SECONDS);
        return new JSONObject(answer[0]);
    }

    /** The files under dir that this process holds open. */
    private static List<String> openFilesUnder(File dir) throws Exception {
        List<String> open = new ArrayList<>();
        // Each entry in /proc/self/fd is a symlink from one of this process's open descriptors to
        // its target, so this relies on the Linux proc filesystem.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                String target = Files.readSymbolicLink(fd.toPath()).toString();
                // Symlink targets are resolved paths, so they are compared against the canonical
                // form of dir.
                if (target.startsWith(dir.getCanonicalPath())) {
                    open.add(target);
                }
            } catch (IOException e) {
                // closed meanwhile
            }
        }
        return open;
    }

    private void redeem(Activity screen, String code) throws Exception {
        // Recording the count first makes the wait end only on a message sent after this click.
        int sent = UnityPlayer.messages.size();
        ((EditText) screen.findViewById(R.id.gifting_code)).setText(code);
        screen.findViewById(R.id.gifting_redeem).performClick();
        await(() -> UnityPlayer.messages.size() > sent);
    }

    @Test
    public void redeemsCodesOnTheGiftingScreen() throws Exception {
        // The class is loaded by name and its constructor made accessible before use; the "Gifts"
        // argument is the prefix that every expected message below begins with.
        Constructor<?> unityCallbacks = Class.forName("com.nordanix.plugins.aads.unity.UnityGiftingCallbacks")
                .getDeclaredConstructor(String.class);
        unityCallbacks.setAccessible(true);
        Gifting.init(() -> unity, (Gifting.Callbacks) unityCallbacks.newInstance("Gifts"), url, "google");
        Gifting.launch();
        shadowOf(Looper.getMainLooper()).idle();
        // launch only starts an intent, so the test takes that intent and builds GiftingActivity
        // from it.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(GiftingActivity.class, started).setup().get();
        LinearLayout campaigns = screen.findViewById(R.id.gifting_campaigns);
        // Only one row is shown because the incomplete campaign 8 is left out.
        await(() -> campaigns.getChildCount() == 1);
        campaigns.getChildAt(0).performClick();

        redeem(screen, "SUMMER100");
        // Waits until the server reports SUMMER100 as used, so the second redemption meets the
        // "used" failure instead of racing the first.
        await(() -> "used".equals(check("SUMMER100").optString("error")));
        redeem(screen, "SUMMER100");
        // WINTER is not in gifting.json, so the failure carries an empty campaign name, id 0 and
        // unknown-code.
        redeem(screen, "WINTER");
        screen.findViewById(R.id.gifting_close).performClick();

        String country = Gifting.deviceCountry;
        // Each message is the prefix, the method name and pipe-separated fields, with the device
        // country last; the close message has an empty payload after the space.
        assertEquals(Arrays.asList("Gifts HandleCampaignClicked Summer",
                "Gifts HandleGiftingSuccess SUMMER100|Summer|gold|100|" + country,
                "Gifts HandleGiftingFailure Summer|7|used|" + country,
                "Gifts HandleGiftingFailure |0|unknown-code|" + country,
                "Gifts HandleGiftingClosed "), UnityPlayer.messages);
        assertTrue(Gifting.RedeemedCodeMap.containsKey("SUMMER100"));
    }

    @Test
    public void campaignQueryCachesImagesAndLeavesOutABadEntry() throws Exception {
        final List<Integer> messages = new ArrayList<>();
        // Replacing the static UI handler records each message's what code; the test waits for
        // code 4 before reading the campaign data.
        GiftingActivity.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        // No callbacks are passed because this test checks only campaign data and not Unity
        // messages.
        Gifting.init(() -> unity, null, url, "google");
        Campaign campaign = new Campaign(unity);
        campaign.QueryCampaigns();
        await(() -> messages.contains(4));
        assertEquals(1, campaign.data.length);
        assertNotNull(campaign.data[0].bmpSmall);
        // The image's file is written and closed.
        assertEquals(Collections.emptyList(), openFilesUnder(unity.getExternalCacheDir()));

        // Once cached, the image no longer comes from the server.
        new File(folder.getRoot(), "a.png").delete();
        messages.clear();
        // a.png has just been deleted from the server's folder, so a bitmap in this second query
        // can only come from the cache.
        Campaign again = new Campaign(unity);
        again.QueryCampaigns();
        await(() -> messages.contains(4));
        assertNotNull(again.data[0].bmpSmall);
    }

    @Test
    public void markUsedRefusesASecondRequestInFlight() throws Exception {
        Gifting.init(() -> unity, null, url, "google");
        // The second call is made while the first request is still in flight; it is refused, so
        // only SUMMER100 ends up used and SUMMER200 still answers with its data "200".
        Gifting.markUsed("SUMMER100");
        Gifting.markUsed("SUMMER200");
        await(() -> "used".equals(check("SUMMER100").optString("error")));
        assertEquals("200", check("SUMMER200").optString("data"));
    }

    @Test
    public void callsBeforeInitFailAndASecondInitIsIgnored() {
        // Before init, both launch and onGiftingSuccess throw IllegalStateException.
        assertThrows(IllegalStateException.class, Gifting::launch);
        assertThrows(IllegalStateException.class, () -> Gifting.onGiftingSuccess("SUMMER100", "Summer", "gold", "100"));

        Gifting.init(() -> unity, null, url, "google");
        // A second init with a different URL and build type must leave the first values in place.
        Gifting.init(() -> unity, null, "http://127.0.0.1:1/other/", "amazon");
        assertEquals(url, Gifting.serverURL);
        assertEquals("google", Gifting.gameBuildType);
    }
}

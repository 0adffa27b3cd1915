/*
 * Checks the customer-support client built by CustomerSupportFactory: the metadata and tags sent
 * when FAQs are launched, the lifetime-value tiers, the first-day tag, the count callback
 * delivered as a Unity message, and the no-op fallback. Support, Core and UnityPlayer record calls
 * in static fields, which setUp clears, and idle() follows each step that posts to the main
 * looper.
 */
package com.dalrimex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import com.helpshift.Core;
import com.helpshift.support.Support;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomerSupportTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final Map<String, String> properties = new HashMap<>();

  @Before
  public void setUp() {
    UnityPlayer.messages.clear();
    Support.faqConfigs.clear();
    Support.setNotificationCount(0);
    properties.put("ACS_HELPSHIFT_API_KEY", "key");
    properties.put("ACS_HELPSHIFT_APP_ID", "app");
    // missingKeyGivesNoOpSupport removes or empties these keys to get the no-op client.
    properties.put("BUILD_TYPE", "google");
  }

  private CustomerSupportClient create(long cents, long installTimestamp) {
    // Lifetime value in cents and install time in seconds go into the glushared preferences before
    // the client is created.
    activity.getSharedPreferences("glushared", Context.MODE_PRIVATE).edit()
        .putLong("lifetime-value-cents", cents).putLong("install-timestamp", installTimestamp).commit();
    CustomerSupport api = new CustomerSupportFactory(() -> activity).create(new UnityCustomerSupportCallbacks("Support"), properties, false, true, "user-1");
    idle();
    return new CustomerSupportClient(api);
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> launchTags(CustomerSupportClient client) {
    client.launch();
    idle();
    // The last recorded FAQ config is this launch's, and it carries the tags as a String array.
    Map<?, ?> meta = (Map<?, ?>) Support.faqConfigs.get(Support.faqConfigs.size() - 1).get("hs-custom-metadata");
    return Arrays.asList((String[]) meta.get("hs-tags"));
  }

  @Test
  public void launchShowsFaqsWithCustomMetadata() {
    Support.setNotificationCount(2);
    CustomerSupportClient client = create(12345, System.currentTimeMillis() / 1000);
    client.setExtraTags(new String[] {"vip"});
    // A key whose value is null is left out of the metadata, as the clan check shows.
    client.setUserData(new String[] {"level", "7", "clan", null});

    List<String> tags = launchTags(client);

    assertEquals("key", Core.apiKey);
    assertEquals("support.helpdesk.example", Core.domain);
    assertEquals("app", Core.appId);
    assertEquals("user-1", Support.userIdentifier);
    // A count of 2 set before creation yields exactly one count message.
    assertEquals(Arrays.asList("Support OnCustomerSupportNotificationCountChanged 2"), UnityPlayer.messages);
    Map<?, ?> config = Support.faqConfigs.get(0);
    Map<?, ?> meta = (Map<?, ?>) config.get("hs-custom-metadata");
    assertEquals(true, config.get("requireEmail"));
    assertEquals("7", meta.get("level"));
    assertFalse(meta.containsKey("clan"));
    // 12345 cents is reported as 123.45.
    assertEquals("123.45", meta.get("lifetimeValue"));
    assertEquals("1", meta.get("versionCode"));
    assertEquals(5, tags.size());
    // 12345 cents falls in the tier3 band, the install time is now, and BUILD_TYPE supplies
    // google.
    assertTrue(tags.containsAll(Arrays.asList("vip", "tier3", "isFirstDayOfPlaying", "rooted", "google")));
  }

  @Test
  public void tierFollowsLifetimeValueThresholds() {
    CustomerSupportClient client = create(0, 0);
    long[] cents = {0, 1, 4999, 5000, 9999, 10000, 49999, 50000};
    // Each threshold is tested on both sides: 0 is tier0, 1 to 4999 tier1, 5000 to 9999 tier2,
    // 10000 to 49999 tier3, and 50000 tier4.
    String[] tiers = {"tier0", "tier1", "tier1", "tier2", "tier2", "tier3", "tier3", "tier4"};
    for (int i = 0; i < cents.length; i++) {
      // The value changes after creation and each launch reflects it, so the tier is worked out at
      // launch.
      activity.getSharedPreferences("glushared", Context.MODE_PRIVATE).edit().putLong("lifetime-value-cents", cents[i]).commit();
      assertTrue(cents[i] + " cents", launchTags(client).contains(tiers[i]));
    }
  }

  @Test
  public void firstDayTagOnlyWithinADayOfInstall() {
    long now = System.currentTimeMillis() / 1000;
    // 23 hours after install counts as the first day, while 25 hours and a timestamp of 0 do not.
    assertTrue(launchTags(create(0, now - 23 * 3600)).contains("isFirstDayOfPlaying"));
    assertFalse(launchTags(create(0, now - 25 * 3600)).contains("isFirstDayOfPlaying"));
    assertFalse(launchTags(create(0, 0)).contains("isFirstDayOfPlaying"));
  }

  @Test
  public void countCallbackFiresOnlyWhenTheCountChanges() {
    CustomerSupportClient client = create(0, 0);
    Support.setNotificationCount(3);
    client.queryNotifications();
    idle();
    client.resume();
    idle();
    // The resume after the query, at an unchanged 3, adds no message; only the change to 1 does.
    Support.setNotificationCount(1);
    client.resume();
    idle();

    assertEquals(Arrays.asList("Support OnCustomerSupportNotificationCountChanged 3",
        "Support OnCustomerSupportNotificationCountChanged 1"), UnityPlayer.messages);
  }

  @Test
  public void missingKeyGivesNoOpSupport() {
    properties.remove("ACS_HELPSHIFT_APP_ID");
    // Without the app id the factory returns NoOpCustomerSupport; the second create has an empty
    // API key and no user id.
    CustomerSupport api = new CustomerSupportFactory(() -> activity).create(new UnityCustomerSupportCallbacks("Support"), properties, false, false, "user-1");
    properties.put("ACS_HELPSHIFT_APP_ID", "app");
    properties.put("ACS_HELPSHIFT_API_KEY", "");

    assertTrue(api instanceof NoOpCustomerSupport);
    assertTrue(new CustomerSupportFactory(() -> activity)
        .create(new UnityCustomerSupportCallbacks("S"), properties, false, false, null) instanceof NoOpCustomerSupport);
  }
}

/*
 * Checks, under Robolectric with ShadowGWOutOfGameAPI in place, how the singleton GWOutOfGameAPI
 * delivers notifications to a GWNotificationHandler. The handler below records each callback's
 * response code and array in two parallel lists, so index n of both lists holds the nth answer. A
 * test seeds notifications through the shadow, queries, marks one handled, and then queries again.
 */
package com.nordanix.platform.gwallet.outofgame;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGWOutOfGameAPI.class, instrumentedPackages = "com.nordanix.platform.gwallet")
public class GWOutOfGameAPITest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Integer> codes = new ArrayList<Integer>();
    private final List<GWNotification[]> answers = new ArrayList<GWNotification[]>();
    /**
     * Appends to both lists in the same call, which keeps the code and the array of each answer at
     * the same index.
     */
    private final GWNotificationHandler handler = new GWNotificationHandler() {
        @Override
        public void outOfGameNotificationCallback(int responseCode, GWNotification[] notifications) {
            codes.add(responseCode);
            answers.add(notifications);
        }
    };

    @Test
    public void playersNotificationsReachTheHandlerUntilHandled() throws Exception {
        // Seeds response code 3 and two notifications written as semicolon-separated key=value
        // fields; the first sets id, message, display date and sku, and the second sets only id
        // and message.
        ShadowGWOutOfGameAPI.give("gc1", 3, "m_id=7;m_message=A gift;m_displayDate=1700000000000;m_sku=gold",
                "m_id=8;m_message=Sale");
        GWOutOfGameAPI api = GWOutOfGameAPI.getInstance();

        api.getOutOfGameNotifications(context, "gc1", "alias", "player@mail.example", handler);
        assertEquals(3, (int) codes.get(0));
        assertEquals(2, answers.get(0).length);
        assertEquals("A gift", answers.get(0)[0].m_message);
        assertEquals(1700000000000L, answers.get(0)[0].m_displayDate);
        assertEquals("gold", answers.get(0)[0].m_sku);

        // Marking id 7 handled must drop it from the next answer, so the second answer holds only
        // id 8.
        api.handleUpdate(context, 7);
        api.getOutOfGameNotifications(context, "gc1", "alias", "player@mail.example", handler);
        assertEquals(1, answers.get(1).length);
        assertEquals(8, answers.get(1)[0].m_id);
    }

    @Test(expected = NullPointerException.class)
    public void answerWithNoHandlerSetFails() {
        // Passes null for the alias, the email and the handler; the test passes only if a
        // NullPointerException escapes.
        GWOutOfGameAPI.getInstance().getOutOfGameNotifications(context, "gc2", null, null, null);
    }
}

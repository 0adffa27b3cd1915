/*
 * Runs the Google Play billing back end of AInAppPurchase under Robolectric, against the
 * InAppBillingService binder. setUp seeds the service's catalogue, registers its binder for the
 * Play Store bind intent so the store's bindService reaches it, and routes uncaught exceptions
 * into a list; tearDown destroys the store and puts the old handler back. A purchase passes
 * through two activities: requestPurchase starts OnActivityResultHelperActivity, which starts the
 * service's BuyActivity, and the test hands the screen's result back to the helper with request
 * code 1001. Consumes are journalled in the store's 'unconsumed' table and worked off another
 * thread, so several tests poll that table or the service for up to 5 seconds.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.InAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.OnActivityResultHelperActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.await;
import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.callbacks;
import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GoogleIAPTest {
    /**
     * Generated once and kept static, so every test's store checks signatures against the same
     * pair: the public half goes into APP_PUBLIC_KEY and the private half signs approved
     * purchases.
     */
    private static KeyPair keys;
    private Activity activity;
    /**
     * The binder the store gets bound to; one test also asks it directly what is still owned.
     */
    private IInAppBillingService service;
    private AInAppPurchase iap;
    /**
     * Controller of the helper from the last startBuy, kept so a test can recreate it mid-flow.
     */
    private ActivityController<OnActivityResultHelperActivity> helper;
    /** What reached the default uncaught-exception handler, which on Android ends the app. */
    private final List<Throwable> uncaught = new ArrayList<Throwable>();
    private Thread.UncaughtExceptionHandler handler;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            keys = generator.generateKeyPair();
        }
        // The service keeps products, purchases and flags in statics, so each test starts from a
        // reset.
        InAppBillingService.reset();
        UnityPlayer.messages.clear();
        // Prices are also given in micros: 39990000 for vip.year comes back as priceAmount 39.99.
        InAppBillingService.addProduct("coins", "inapp", "Coins", "A bag", "$0.99", 990000, "USD");
        InAppBillingService.addProduct("noads", "inapp", "No ads", "No more ads", "$1.99", 1990000, "USD");
        InAppBillingService.addProduct("vip.month", "subs", "VIP", "A month", "$4.99", 4990000, "USD");
        InAppBillingService.addProduct("vip.year", "subs", "VIP", "A year", "$39.99", 39990000, "USD");
        // The explicit package makes this the intent the store binds with; Robolectric is then
        // told to answer it with the service's binder.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        service = (IInAppBillingService) Robolectric.buildService(InAppBillingService.class).create().get().onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), service.asBinder());
        // Unbinding will not call onServiceDisconnected, so the disconnect test calls it by hand.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        handler = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions on background threads would otherwise reach the original handler; collecting
        // them lets tests assert that none were thrown.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                uncaught.add(throwable);
            }
        });
    }

    @After
    public void tearDown() {
        if (iap != null) {
            // A test that destroys the store itself sets iap to null, so it is not destroyed a
            // second time here.
            iap.destroy();
        }
        Thread.setDefaultUncaughtExceptionHandler(handler);
    }

    private void connect() throws Exception {
        // Managed items are given as ' NoAds |x', yet noads comes back MANAGED, so entries match
        // with spaces trimmed and case ignored; a subscription group is ';'-separated skus, with
        // '|' between groups.
        iap = create(activity, "BUILD_TYPE", "Google", "APP_PUBLIC_KEY",
                Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP), "IAP_MANAGED_ITEMS", " NoAds |x",
                "AINAPPPURCHASE_EXCLUSIVE_SUBSCRIPTION_GROUPS", "vip.month;vip.year|a;b");
        assertEquals("", await("OnInAppPurchaseConnected"));
    }

    /** Asks to buy and runs the flow up to the Play Store's purchase screen; returns the helper activity. */
    private Activity startBuy(String sku, InAppPurchaseType type) throws Exception {
        // Clears earlier starts so the poll below finds only what this request started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        iap.requestPurchase(sku, type, "payload-" + sku);
        Intent next = null;
        // The helper is started off the test thread, so the main looper is idled every 5 ms for up
        // to 5 s until it shows up.
        for (long until = System.currentTimeMillis() + 5000; next == null && System.currentTimeMillis() < until; Thread.sleep(5)) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // setup() runs the helper's create, which starts the purchase screen.
        helper = Robolectric.buildActivity(OnActivityResultHelperActivity.class, next).setup();
        return helper.get();
    }

    /** The whole flow, the purchase screen's result handed back as Android does; returns the message payload. */
    private String buy(String sku, InAppPurchaseType type, String outcome) throws Exception {
        Activity helper = startBuy(sku, type);
        // Building the screen runs it; it sets its result from whatever approveNextPurchase
        // prepared, or leaves the purchase unpaid.
        Activity screen = Robolectric.buildActivity(InAppBillingService.BuyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowOf(helper).callOnActivityResult(1001, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return await(outcome);
    }

    private long unconsumed() {
        // Opens the store's own database through its helper and counts the journal rows.
        return DatabaseUtils.queryNumEntries(new AInAppPurchaseOpenHelper(activity).getReadableDatabase(), "unconsumed");
    }

    /** Waits (5 s at most) for the journal's count to leave n, as the consumer thread works. */
    private void awaitUnconsumedOtherThan(long n) throws InterruptedException {
        // Returns once the count differs from n or the deadline passes; a timeout is left for the
        // later assertions to catch.
        for (long until = System.currentTimeMillis() + 5000; unconsumed() == n && System.currentTimeMillis() < until; ) {
            Thread.sleep(5);
        }
    }

    @Test
    public void createsConnectsAndListsTheCatalogue() throws Exception {
        connect();
        assertTrue(iap instanceof GoogleIAP);
        // The unknown sku stays in the success payload but has no item behind it.
        iap.queryStoreItems(java.util.Arrays.asList("coins", "noads", "vip.year", "unknown"));
        assertEquals("coins|noads|vip.year|unknown", await("OnInAppPurchaseQueryStoreItemsSuccessful"));
        assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, callbacks.getItem("coins").type);
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, callbacks.getItem("noads").type);
        assertEquals(InAppPurchaseType.SUBSCRIPTION, callbacks.getItem("vip.year").type);
        assertEquals(39.99, callbacks.getItem("vip.year").priceAmount, 1e-9);
        assertEquals("USD", callbacks.getItem("vip.year").currencyCode);
        assertEquals(null, callbacks.getItem("unknown"));
        // A BUILD_TYPE naming no back end makes create throw.
        assertThrows(IllegalArgumentException.class, () -> create(activity, "BUILD_TYPE", "nokia"));
    }

    @Test
    public void anUnpaidPurchaseEndsCancelledAndAnUnknownSkuFails() throws Exception {
        connect();
        buy("coins", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseCancelled");
        iap.requestPurchase("gold", InAppPurchaseType.INAPPPURCHASE, null);
        // The service refuses a buy intent for an unknown sku, and its response code 4 and text go
        // into the reason.
        assertEquals("getBuyIntent() Failed: 4:Item unavailable||gold|0", await("OnInAppPurchasePurchaseFailed"));
    }

    @Test
    public void aPurchaseSignedWithTheAppKeyIsReportedAndOwned() throws Exception {
        connect();
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        // Fields: [0] token, [1] sku, [2] the payload startBuy sent, [3] purchase data, [5] 5 and
        // [6] 0.
        String[] receipt = buy("coins", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseSuccessful").split("\\|");
        assertEquals("coins", receipt[1]);
        assertEquals("payload-coins", receipt[2]);
        assertEquals("5", receipt[5]);
        assertEquals("0", receipt[6]);
        iap.queryOwnedItems();
        // The owned list reports the same token, sku and payload.
        assertTrue(await("OnInAppPurchaseQueryOwnedItemsSuccessful").startsWith(receipt[0] + "|coins|payload-coins|"));
    }

    @Test
    public void receiptsSignedWithAnotherKeyOrUnsignedAreNotAccepted() throws Exception {
        connect();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // A receipt signed by a fresh key does not match APP_PUBLIC_KEY, so it ends rejected while
        // still carrying its token.
        InAppBillingService.approveNextPurchase(generator.generateKeyPair().getPrivate());
        String rejected = buy("coins", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseRejected");
        assertTrue(rejected.startsWith("token.coins."));
        String data = rejected.split("\\|")[3];
        // The rejected purchase data is replayed with no signature into a noads flow; it fails
        // with response 0 and names coins, the sku in the data, not noads.
        shadowOf(startBuy("noads", InAppPurchaseType.INAPPPURCHASE)).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data));
        assertEquals("Purchase error - Response: 0:OK||coins|0", await("OnInAppPurchasePurchaseFailed"));
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void theActivityResultBranches() throws Exception {
        connect();
        // RESPONSE_CODE given as a long is read too: 6 yields '6:Error' with no sku.
        shadowOf(startBuy("coins", InAppPurchaseType.INAPPPURCHASE)).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", 6L));
        assertEquals("Purchase error - Response: 6:Error|||0", await("OnInAppPurchasePurchaseFailed"));
        // A result code that is neither OK nor cancelled fails; with no RESPONSE_CODE extra the
        // response reads 0:OK.
        shadowOf(startBuy("coins", InAppPurchaseType.INAPPPURCHASE)).callOnActivityResult(1001, 3, new Intent());
        assertEquals("Purchase failed - Result: 3 Response: 0:OK|||0", await("OnInAppPurchasePurchaseFailed"));
        // A null result intent fails outright.
        shadowOf(startBuy("coins", InAppPurchaseType.INAPPPURCHASE)).callOnActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("data can't be null|||0", await("OnInAppPurchasePurchaseFailed"));
        shadowOf(startBuy("coins", InAppPurchaseType.INAPPPURCHASE)).callOnActivityResult(1001, Activity.RESULT_CANCELED,
                new Intent().putExtra("RESPONSE_CODE", 1));
        assertEquals("", await("OnInAppPurchasePurchaseCancelled"));
        // Only purchase state 0 (purchased) makes a receipt.
        shadowOf(startBuy("coins", InAppPurchaseType.INAPPPURCHASE)).callOnActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"coins\",\"purchaseState\":1}")
                        .putExtra("INAPP_DATA_SIGNATURE", "c2ln"));
        assertEquals("Unsupported purchase state 1||coins|0", await("OnInAppPurchasePurchaseFailed"));
    }

    @Test
    public void aPendingPurchaseIsLeftOutOfTheOwnedItems() throws Exception {
        connect();
        // Approved with purchase state 4, which the store reports as a failed purchase.
        InAppBillingService.approveNextPurchase(keys.getPrivate(), 4);
        assertEquals("Unsupported purchase state 4||coins|0", buy("coins", InAppPurchaseType.INAPPPURCHASE,
                "OnInAppPurchasePurchaseFailed"));
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        String noads = buy("noads", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseSuccessful").split("\\|")[0];
        iap.queryOwnedItems();
        // Only noads is owned; the state-4 coins purchase is left out.
        assertTrue(await("OnInAppPurchaseQueryOwnedItemsSuccessful").startsWith(noads + "|noads|"));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void aHelperRecreatedWhileThePurchaseScreenIsUpStillGetsItsResult() throws Exception {
        connect();
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        startBuy("coins", InAppPurchaseType.INAPPPURCHASE);
        Activity screen = Robolectric.buildActivity(InAppBillingService.BuyActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        // The helper is recreated while the screen is up, as on a configuration change.
        helper.recreate();
        // The recreated helper does not start a second purchase screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The result reaches the new instance and still completes the purchase.
        shadowOf(helper.get()).callOnActivityResult(1001, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertTrue(await("OnInAppPurchasePurchaseSuccessful").startsWith("token.coins."));
    }

    @Test
    public void confirmConsumesOnlyUnmanagedItems() throws Exception {
        connect();
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        String coins = buy("coins", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseSuccessful").split("\\|")[0];
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        String noads = buy("noads", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseSuccessful").split("\\|")[0];
        // Confirming noads as managed leaves it owned; only coins gets consumed.
        iap.confirm(coins, "coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        iap.confirm(noads, "noads", InAppPurchaseType.INAPPPURCHASE_MANAGED);
        // Polls the service until its in-app purchase list drops to one entry, meaning the coins
        // consume has reached it.
        for (long until = System.currentTimeMillis() + 5000; service.getPurchases(IabHelper.API_VERSION, "p", "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_DATA_LIST").size() > 1 && System.currentTimeMillis() < until; ) {
            Thread.sleep(5);
        }
        iap.queryOwnedItems();
        assertTrue(await("OnInAppPurchaseQueryOwnedItemsSuccessful").startsWith(noads + "|noads|"));
        assertEquals(0, unconsumed());
    }

    @Test
    public void aFailedConsumeStaysInTheJournalUntilItGoesThrough() throws Exception {
        connect();
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        String coins = buy("coins", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseSuccessful").split("\\|")[0];
        InAppBillingService.setAvailable(false);
        iap.confirm(coins, "coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        // Waits until the failing consume has been journalled.
        awaitUnconsumedOtherThan(0);
        iap.requestPurchase("noads", InAppPurchaseType.INAPPPURCHASE, null);
        // The next purchase request fails with the pending consume's error, and the row stays in
        // the journal.
        assertTrue(await("OnInAppPurchasePurchaseFailed").endsWith(
                "Unable to consume " + coins + ". Response: 3:Billing Unavailable||noads|0"));
        assertEquals(1, unconsumed());
        InAppBillingService.setAvailable(true);
        // With billing back, the next flow retries the consume, even though the purchase itself
        // ends cancelled.
        buy("coins", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseCancelled");
        assertEquals(0, unconsumed());
    }

    @Test
    public void aConsumeWhileTheServiceIsDisconnectedWaitsForTheReconnect() throws Exception {
        connect();
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        String coins = buy("coins", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseSuccessful").split("\\|")[0];
        ServiceConnection connection = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);
        // Drops the binding by hand; the confirm that follows is journalled while no service is
        // bound.
        connection.onServiceDisconnected(new ComponentName("com.android.vending", "InAppBillingService"));
        iap.confirm(coins, "coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        awaitUnconsumedOtherThan(0);
        // The store reconnects and reports it, after which the journalled consume runs and its row
        // goes.
        assertEquals("", await("OnInAppPurchaseConnected"));
        awaitUnconsumedOtherThan(1);
        Thread.sleep(50);
        assertEquals(0, unconsumed());
        // Nothing was thrown on a background thread while the consume waited.
        assertEquals("[]", uncaught.toString());
    }

    @Test
    public void aConsumeUnderWayWhenTheStoreIsDestroyedEndsAndIsStruckFromTheJournal() throws Exception {
        connect();
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        String coins = buy("coins", InAppPurchaseType.INAPPPURCHASE, "OnInAppPurchasePurchaseSuccessful").split("\\|")[0];
        // The billing service answers only once the store is destroyed.
        synchronized (InAppBillingService.class) {
            iap.confirm(coins, "coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
            // The row is written before destroy, with the consume still waiting on the service.
            awaitUnconsumedOtherThan(0);
            iap.destroy();
            iap = null;
        }
        // Once the lock is released the consume finishes and its row is removed, though the store
        // is already destroyed.
        awaitUnconsumedOtherThan(1);
        Thread.sleep(50);
        assertEquals(0, unconsumed());
        assertEquals("[]", uncaught.toString());
    }

    @Test
    public void aSubscriptionReplacesTheOwnedOneOfItsGroup() throws Exception {
        connect();
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        buy("vip.month", InAppPurchaseType.SUBSCRIPTION, "OnInAppPurchasePurchaseSuccessful");
        InAppBillingService.approveNextPurchase(keys.getPrivate());
        // Buying the year plan in vip.month's group replaces the owned month plan; its receipt
        // ends '|8|0' where a plain purchase ends '|5|0'.
        assertTrue(buy("vip.year", InAppPurchaseType.SUBSCRIPTION, "OnInAppPurchasePurchaseSuccessful").endsWith("|8|0"));
        iap.queryOwnedItems();
        assertTrue(await("OnInAppPurchaseQueryOwnedItemsSuccessful").contains("|vip.year|"));
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void capabilitiesStoreLinksAndPromo() throws Exception {
        InAppBillingService.setPromoEligible(true);
        connect();
        // fromInt(1) maps to a capability this back end supports; 9 maps to none and throws.
        assertTrue(iap.isSupported(StoreCapability.fromInt(1)) && iap.isSupported(StoreCapability.RATE_THE_GAME)
                && iap.isSupported(StoreCapability.GET_MORE_GAMES));
        assertThrows(IllegalArgumentException.class, () -> StoreCapability.fromInt(9));
        iap.launchRateTheGame();
        assertEquals("market://details?id=com.nordanix.contractkiller3",
                shadowOf(activity).getNextStartedActivity().getDataString());
        iap.launchGetMoreGames();
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("market://search?q=pub:"));
        boolean eligible = false;
        // Eligibility is learnt in the background after connecting, so it is polled for up to 5 s.
        for (long until = System.currentTimeMillis() + 5000; !eligible && System.currentTimeMillis() < until; Thread.sleep(5)) {
            eligible = iap.isUserPromoEligible();
        }
        assertTrue(eligible);
        // This back end gives no user id.
        assertEquals(null, iap.getUserId());
    }
}

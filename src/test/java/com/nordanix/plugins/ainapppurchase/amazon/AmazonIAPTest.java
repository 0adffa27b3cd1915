/*
 * Drives the Amazon back end of AInAppPurchase through its public calls under Robolectric and
 * reads what it sends to Unity with await(), which returns the next message of a given name, as
 * the two reads of one name in the catalogue test show. setUp clears PurchasingService's static
 * state and UnityPlayer.messages, then seeds a user and three products, because that static state
 * outlives a single test. Payloads are '|'-separated fields; a failed purchase, for one, gives
 * reason, receipt id, sku and 0. Some tests end by idling the main looper and checking that
 * UnityPlayer.messages is empty, so nothing was sent beyond the awaited replies.
 */
package com.nordanix.plugins.ainapppurchase.amazon;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.await;
import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.callbacks;
import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AmazonIAPTest {
    private Activity activity;
    private AInAppPurchase iap;

    @Before
    public void setUp() {
        PurchasingService.reset();
        UnityPlayer.messages.clear();
        PurchasingService.setUserId("amzn-user-1");
        // The three Amazon product types seeded here come back as INAPPPURCHASE_UNMANAGED,
        // INAPPPURCHASE_MANAGED and SUBSCRIPTION, as the catalogue test checks.
        PurchasingService.addProduct("coins", "CONSUMABLE", "Coins", "A bag", "$0.99");
        PurchasingService.addProduct("sword", "ENTITLED", "Sword", "Sharp", "$1.99");
        PurchasingService.addProduct("vip", "SUBSCRIPTION", "VIP", "A month", "$4.99");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void connect() throws Exception {
        // BUILD_TYPE picks the back end; the lower-case 'amazon' used in the first test selects it
        // as well.
        iap = create(activity, "BUILD_TYPE", "AMAZON");
        assertEquals("", await("OnInAppPurchaseConnected"));
    }

    @Test
    public void connectsWithTheUserUnlessNoneOrTheV1TestClient() throws Exception {
        connect();
        assertEquals("amzn-user-1", iap.getUserId());
        iap.destroy();
        assertNull(iap.getUserId());
        PurchasingService.setUserId(null);
        create(activity, "BUILD_TYPE", "amazon");
        // With no user id the connection fails, with an empty payload.
        assertEquals("", await("OnInAppPurchaseFailed"));
        PurchasingService.setUserId("amzn-user-1");
        // Sandbox mode together with the test client's package installed makes the connection fail
        // with an explaining message.
        PurchasingService.IS_SANDBOX_MODE = true;
        PackageInfo testClient = new PackageInfo();
        testClient.packageName = "com.amazon.mas.test";
        shadowOf(activity.getPackageManager()).installPackage(testClient);
        create(activity, "BUILD_TYPE", "amazon");
        assertTrue(await("OnInAppPurchaseFailed").startsWith("You have Amazon Test Client installed"));
    }

    @Test
    public void queriesTheCatalogueInBatchesOf100() throws Exception {
        connect();
        List<String> skus = new ArrayList<String>(Arrays.asList("coins", "sword", "vip"));
        // Fills the list up to 150: the three known skus plus unknown0 to unknown146; the loop
        // tests the size, and i only names the entries.
        for (int i = 0; skus.size() < 150; i++) {
            skus.add("unknown" + i);
        }
        iap.queryStoreItems(skus);
        // The 150 skus go out as a batch of 100 and a batch of 50, each answered by its own
        // success message that lists every requested sku, unknown ones included.
        assertEquals(100, await("OnInAppPurchaseQueryStoreItemsSuccessful").split("\\|").length);
        assertEquals(50, await("OnInAppPurchaseQueryStoreItemsSuccessful").split("\\|").length);
        assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, callbacks.getItem("coins").type);
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, callbacks.getItem("sword").type);
        assertEquals(InAppPurchaseType.SUBSCRIPTION, callbacks.getItem("vip").type);
        assertEquals("$1.99", callbacks.getItem("sword").price);
        iap.queryStoreItems(Arrays.asList("coins", null));
        // A null sku fails the whole query, with a message naming its index.
        assertEquals("skus[1] == null", await("OnInAppPurchaseQueryStoreItemsFailed"));
    }

    @Test
    public void purchasesAreUnpaidUnlessApproved() throws Exception {
        connect();
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, "payload");
        // Without approveNextPurchase the service does not pay, so the purchase fails with an
        // empty reason and no receipt id.
        assertEquals("||coins|0", await("OnInAppPurchasePurchaseFailed"));
        PurchasingService.approveNextPurchase();
        iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE, "payload");
        String receipt = await("OnInAppPurchasePurchaseSuccessful");
        // Fields: receipt id, sku, an empty third field although 'payload' was passed, receipt
        // JSON, an empty field, 3 and 0.
        assertTrue(receipt, receipt.matches("receipt\\.sword\\.0\\|sword\\|\\|\\{.*\"sku\":\"sword\".*\\}\\|\\|3\\|0"));
        iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE, null);
        // An entitlement already owned is refused with 'Already purchased' rather than with the
        // unpaid failure above.
        assertEquals("Already purchased||sword|0", await("OnInAppPurchasePurchaseFailed"));
        iap.requestPurchase("gold", InAppPurchaseType.INAPPPURCHASE, null);
        assertEquals("Invalid sku||gold|0", await("OnInAppPurchasePurchaseFailed"));
    }

    @Test
    public void confirmFulfilsAConsumable() throws Exception {
        connect();
        PurchasingService.approveNextPurchase();
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
        // The receipt id in the first field is what confirm takes as its token.
        String token = await("OnInAppPurchasePurchaseSuccessful").split("\\|")[0];
        // Confirming an unmanaged item fulfils it, so the same consumable can be bought again.
        iap.confirm(token, "coins", InAppPurchaseType.INAPPPURCHASE_UNMANAGED);
        PurchasingService.approveNextPurchase();
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
        // Receipt ids count every receipt the service issues, so the second coins receipt is
        // numbered 1.
        assertTrue(await("OnInAppPurchasePurchaseSuccessful").startsWith("receipt.coins.1|coins|"));
    }

    @Test
    public void ownedItemsComePageByPageWithoutCancelledReceipts() throws Exception {
        // Seeds thirteen receipts: coins as numbers 0 to 10, a cancelled vip as 11 and sword as
        // 12.
        for (int i = 0; i < 11; i++) {
            PurchasingService.addReceipt("coins", false);
        }
        PurchasingService.addReceipt("vip", true);
        PurchasingService.addReceipt("sword", false);
        connect();
        iap.queryOwnedItems();
        for (int i = 0; i < 11; i++) {
            // Each owned receipt arrives in a message of its own, in seeding order.
            assertTrue(await("OnInAppPurchaseQueryOwnedItemsSuccessful").contains("|coins||"));
        }
        // Receipt 11, the cancelled subscription, is skipped, so sword follows the eleventh coins
        // receipt.
        assertTrue(await("OnInAppPurchaseQueryOwnedItemsSuccessful").startsWith("receipt.sword.12|sword||"));
        // The pause and idle let any late message land before the check that nothing more was
        // sent.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void eachRequestStatusReachesUnity() throws Exception {
        connect();
        // The store is itself the SDK listener, so the test calls its callbacks directly with
        // statuses the service would not produce here.
        PurchasingListener sdk = (PurchasingListener) iap;
        sdk.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.FAILED, null, null));
        sdk.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED, null, null));
        // FAILED and NOT_SUPPORTED product data each send an empty
        // OnInAppPurchaseQueryStoreItemsFailed.
        assertEquals("", await("OnInAppPurchaseQueryStoreItemsFailed"));
        assertEquals("", await("OnInAppPurchaseQueryStoreItemsFailed"));
        Receipt cancelled = new Receipt("r1", "coins", ProductType.CONSUMABLE, true);
        // A SUCCESSFUL status whose receipt is cancelled is still reported as a failed purchase,
        // with reason Cancelled.
        sdk.onPurchaseResponse(new PurchaseResponse(new RequestId(), PurchaseResponse.RequestStatus.SUCCESSFUL, cancelled));
        assertEquals("Cancelled|r1|coins|0", await("OnInAppPurchasePurchaseFailed"));
        sdk.onPurchaseResponse(new PurchaseResponse(null, PurchaseResponse.RequestStatus.NOT_SUPPORTED, null));
        assertEquals("|||0", await("OnInAppPurchasePurchaseFailed"));
        // A failed owned-items query is no failed purchase.
        sdk.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.FAILED,
                Collections.<Receipt>emptyList(), false));
        sdk.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED,
                Collections.<Receipt>emptyList(), false));
        // An unsupported user-data response is reported as a connection failure.
        sdk.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.NOT_SUPPORTED, null));
        assertEquals("", await("OnInAppPurchaseFailed"));
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void capabilitiesAndAppstoreLinks() throws Exception {
        connect();
        // This back end reports all three capabilities and, just below, no promo eligibility.
        assertTrue(iap.isSupported(StoreCapability.SUBSCRIPTIONS) && iap.isSupported(StoreCapability.RATE_THE_GAME)
                && iap.isSupported(StoreCapability.GET_MORE_GAMES));
        assertFalse(iap.isUserPromoEligible());
        iap.validateSkus(Arrays.asList("anything"));
        iap.launchRateTheGame();
        assertEquals("amzn://apps/android?p=com.nordanix.contractkiller3",
                shadowOf(activity).getNextStartedActivity().getDataString());
        iap.launchGetMoreGames();
        assertEquals("amzn://apps/android?p=com.nordanix.contractkiller3&showAll=1",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }
}

/*
 * Runs the T store back end of AInAppPurchase, which talks to IapPlugin, under Robolectric.
 * IapPlugin holds products per server, 'release' or 'development', under numeric product ids, and
 * the store reaches them only through a sku mapping passed at create time as 'sku;id' pairs joined
 * by '|'. setUp resets IapPlugin and the Unity messages and seeds both servers; each test then
 * connects with DEVELOPMENT_BUILD choosing the server, makes calls and reads the replies with
 * await().
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.app.Activity;
import android.os.Looper;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.skplanet.dodo.IapPlugin;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.await;
import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.callbacks;
import static com.nordanix.plugins.ainapppurchase.StoreTestSupport.create;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TStoreIAPTest {
    /**
     * ' Sword ' still serves sku 'sword', so entries are trimmed and matched without case; gold
     * maps to 0900009, which neither server has, and Shield's 0900003 is left unmapped.
     */
    private static final String MAPPING = "coins;0900001| Sword ;0900002|gold;0900009";
    private Activity activity;
    private AInAppPurchase iap;

    @Before
    public void setUp() throws Exception {
        IapPlugin.reset();
        UnityPlayer.messages.clear();
        // Prices are in won: 1200 comes back as ₩1200 with priceAmount 1200.0 and currency KRW;
        // the development server has only coins, titled 'Test coins'.
        IapPlugin.addProduct("release", "0900001", "Coins", "consumable", 1200);
        IapPlugin.addProduct("release", "0900002", "Sword", "non-consumable", 3300);
        IapPlugin.addProduct("release", "0900003", "Shield", "non-consumable", 900);
        IapPlugin.addProduct("development", "0900001", "Test coins", "consumable", 10);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void connect(String developmentBuild, String mappingKey, String mapping) throws Exception {
        // APP_PUBLIC_KEY carries an app id for this store and IAP_MANAGED_ITEMS marks sword as
        // managed; mappingKey lets a test pass the mapping under either accepted key.
        iap = create(activity, "BUILD_TYPE", "TStore", "APP_PUBLIC_KEY", "OA00123456", "IAP_MANAGED_ITEMS", "sword",
                "DEVELOPMENT_BUILD", developmentBuild, mappingKey, mapping);
        assertEquals("", await("OnInAppPurchaseConnected"));
    }

    @Test
    public void talksToTheServerThatDevelopmentBuildNames() throws Exception {
        connect("true", "AINAPPPURCHASE_SKU_MAPPING", MAPPING);
        iap.queryStoreItems(Arrays.asList("coins"));
        assertEquals("coins", await("OnInAppPurchaseQueryStoreItemsSuccessful"));
        assertEquals("Test coins", callbacks.getItem("coins").title);
        // 'TRUE' in capitals reads as a release build, so coins come from the release server;
        // TSTORE_SKU_MAPPING works as the mapping key too.
        connect("TRUE", "TSTORE_SKU_MAPPING", MAPPING);
        iap.queryStoreItems(Arrays.asList("coins", "sword", "unmapped"));
        // The unmapped sku still appears in the success list.
        assertEquals("coins|sword|unmapped", await("OnInAppPurchaseQueryStoreItemsSuccessful"));
        assertEquals("Coins", callbacks.getItem("coins").title);
        assertEquals("\u20A91200", callbacks.getItem("coins").price);
        assertEquals(1200.0, callbacks.getItem("coins").priceAmount, 0);
        assertEquals("KRW", callbacks.getItem("coins").currencyCode);
        assertEquals(InAppPurchaseType.INAPPPURCHASE_UNMANAGED, callbacks.getItem("coins").type);
        assertEquals(InAppPurchaseType.INAPPPURCHASE_MANAGED, callbacks.getItem("sword").type);
    }

    @Test
    public void aMalformedMappingEntryIsRefused() {
        // The doubled '|' leaves an empty entry between the pairs, which splits into one field
        // instead of two.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> create(activity,
                "BUILD_TYPE", "tstore", "APP_PUBLIC_KEY", "OA00123456", "AINAPPPURCHASE_SKU_MAPPING", "coins;0900001||x;1"));
        assertEquals("Expected 2 fields, got 1 in ''", e.getMessage());
    }

    @Test
    public void queriesProductInfoInBatchesOf40() throws Exception {
        // Maps sku0 to sku48 onto ids '1000'+i, so sku0 is 10000 and sku48 is 100048; with coins
        // that makes 50 skus, of which only coins and 100048 exist on the release server.
        StringBuilder mapping = new StringBuilder("coins;0900001");
        List<String> skus = new ArrayList<String>(Arrays.asList("coins"));
        for (int i = 0; i < 49; i++) {
            mapping.append("|sku").append(i).append(";1000").append(i);
            skus.add("sku" + i);
        }
        IapPlugin.addProduct("release", "100048", "Last", "non-consumable", 500);
        connect("false", "AINAPPPURCHASE_SKU_MAPPING", mapping.toString());
        iap.queryStoreItems(skus);
        // The 50 skus go out as 40 and 10 but come back in one success message listing all 50;
        // sku48, in the second batch, is still found.
        assertEquals(50, await("OnInAppPurchaseQueryStoreItemsSuccessful").split("\\|").length);
        assertEquals("Coins", callbacks.getItem("coins").title);
        assertEquals("Last", callbacks.getItem("sku48").title);
    }

    @Test
    public void paymentsAreCancelledUnlessApproved() throws Exception {
        connect("false", "AINAPPPURCHASE_SKU_MAPPING", MAPPING);
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
        // An unapproved payment ends cancelled, with the sku as payload.
        assertEquals("coins", await("OnInAppPurchasePurchaseCancelled"));
        IapPlugin.approveNextPayment();
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
        String receipt = await("OnInAppPurchasePurchaseSuccessful");
        // Fields: a TX transaction id, sku, empty, receipt JSON holding the mapped product id,
        // empty, 5 and 0.
        assertTrue(receipt, receipt.matches("TXr\\d+\\|coins\\|\\|\\{.*\"product_id\":\"0900001\".*\\}\\|\\|5\\|0"));
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
        // The consumable counts as owned until confirmed, so buying it again fails.
        assertTrue(await("OnInAppPurchasePurchaseFailed").startsWith("Item 'coins' already owned"));
        iap.requestPurchase("shield", InAppPurchaseType.INAPPPURCHASE, null);
        // Shield exists on the server but not in the mapping, so its sku is refused.
        assertEquals("Unknown SKU 'shield||shield|0", await("OnInAppPurchasePurchaseFailed"));
        iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE_MANAGED, null);
        // INAPPPURCHASE_MANAGED is refused as a request type, while INAPPPURCHASE works.
        assertEquals("Unsupported item type: INAPPPURCHASE_MANAGED||sword|0", await("OnInAppPurchasePurchaseFailed"));
        iap.requestPurchase("gold", InAppPurchaseType.INAPPPURCHASE, null);
        // gold is mapped but the plugin has no 0900009, and its error code and text become the
        // reason.
        assertEquals("1003, unknown product 0900009||gold|0", await("OnInAppPurchasePurchaseFailed"));
    }

    @Test
    public void confirmSubtractsAnUnmanagedItemOnly() throws Exception {
        connect("false", "AINAPPPURCHASE_SKU_MAPPING", MAPPING);
        for (String sku : new String[] {"coins", "sword"}) {
            IapPlugin.approveNextPayment();
            iap.requestPurchase(sku, InAppPurchaseType.INAPPPURCHASE, null);
            String token = await("OnInAppPurchasePurchaseSuccessful").split("\\|")[0];
            iap.confirm(token, sku, sku.equals("coins") ? InAppPurchaseType.INAPPPURCHASE_UNMANAGED
                    : InAppPurchaseType.INAPPPURCHASE_MANAGED);
        }
        // Idling the main looper lets the confirm work finish before the next requests.
        shadowOf(Looper.getMainLooper()).idle();
        iap.requestPurchase("coins", InAppPurchaseType.INAPPPURCHASE, null);
        // Confirming took coins out of the owned items, so an unapproved request just ends
        // cancelled again.
        assertEquals("coins", await("OnInAppPurchasePurchaseCancelled"));
        iap.requestPurchase("sword", InAppPurchaseType.INAPPPURCHASE, null);
        // Confirming a managed item leaves it owned.
        assertTrue(await("OnInAppPurchasePurchaseFailed").startsWith("Item 'sword' already owned"));
    }

    @Test
    public void purchaseHistoryGivesStableTokensAndSkipsUnknownProducts() throws Exception {
        connect("false", "AINAPPPURCHASE_SKU_MAPPING", MAPPING);
        iap.queryOwnedItems();
        // With no history no message comes at all, which the pause and idle make sure of.
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, UnityPlayer.messages.size());
        IapPlugin.addPurchase("release", "0900002");
        // 0900003 has no sku in the mapping, so only sword is reported.
        IapPlugin.addPurchase("release", "0900003");
        iap.queryOwnedItems();
        assertEquals("FAKE_0|sword||||3|1", await("OnInAppPurchaseQueryOwnedItemsSuccessful"));
        iap.queryOwnedItems();
        // A second query gives the same token again.
        assertEquals("FAKE_0|sword||||3|1", await("OnInAppPurchaseQueryOwnedItemsSuccessful"));
        assertEquals(0, UnityPlayer.messages.size());
    }

    @Test
    public void unknownSkusAndCapabilities() throws Exception {
        connect("false", "AINAPPPURCHASE_SKU_MAPPING", MAPPING);
        // Both mapped skus pass, sword despite its spaced, capitalised entry.
        iap.validateSkus(Arrays.asList("coins", "sword"));
        IllegalStateException e = assertThrows(IllegalStateException.class,
                () -> iap.validateSkus(Arrays.asList("coins", "shield", "bow")));
        // The message lists the unknown skus in request order.
        assertEquals("Unknown SKUs: shield, bow", e.getMessage());
        // This back end reports no capability and no promo eligibility, and both store links
        // throw.
        assertFalse(iap.isSupported(StoreCapability.SUBSCRIPTIONS) || iap.isSupported(StoreCapability.RATE_THE_GAME)
                || iap.isSupported(StoreCapability.GET_MORE_GAMES) || iap.isUserPromoEligible());
        assertThrows(UnsupportedOperationException.class, () -> iap.launchRateTheGame());
        assertThrows(UnsupportedOperationException.class, () -> iap.launchGetMoreGames());
    }
}

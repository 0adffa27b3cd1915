// Stand-in for the Play Store's in-app billing service (what "com.android.vending.billing.
// InAppBillingService.BIND" reaches) and its purchase screen. The run registers it for that intent.
// Its catalogue is what the run or a test adds with addProduct. It answers unpaid: a buy ends
// cancelled, unless a test's own call approveNextPurchase(key) makes the next one succeed, signed
// with that test's key (and the purchase state it gives, e.g. 4 while payment is pending).
// setAvailable(false) makes it answer "billing unavailable".
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService extends Service {
    private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            DEVELOPER_ERROR = 5, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    /** sku details JSON by sku. */
    private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    /** owned purchases by token: type, purchase JSON, signature, sku. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static PrivateKey nextPurchaseKey;
    private static int nextPurchaseState;
    private static boolean available = true;
    private static boolean promoEligible;
    private static int purchases;

    public static synchronized void addProduct(String sku, String type, String title, String description,
            String price, long priceMicros, String currencyCode) throws JSONException {
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                .put("description", description).put("price", price).put("price_amount_micros", priceMicros)
                .put("price_currency_code", currencyCode));
    }

    /** The next buy succeeds, its purchase data signed (SHA1withRSA) with this key. */
    public static synchronized void approveNextPurchase(PrivateKey key) {
        approveNextPurchase(key, 0);
    }

    /** The same, with this purchase state in its purchase data (0 is purchased). */
    public static synchronized void approveNextPurchase(PrivateKey key, int purchaseState) {
        nextPurchaseKey = key;
        nextPurchaseState = purchaseState;
    }

    public static synchronized void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public static synchronized void setPromoEligible(boolean eligible) {
        promoEligible = eligible;
    }

    /** Forgets the catalogue, the purchases and the settings. */
    public static synchronized void reset() {
        catalogue.clear();
        owned.clear();
        nextPurchaseKey = null;
        available = true;
        promoEligible = false;
    }

    private static String ownedToken(String sku, String type) {
        for (Map.Entry<String, String[]> e : owned.entrySet()) {
            if (e.getValue()[0].equals(type) && e.getValue()[3].equals(sku)) {
                return e.getKey();
            }
        }
        return null;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            synchronized (InAppBillingService.class) {
                return available && apiVersion >= 3 && (type.equals("inapp") || type.equals("subs"))
                        ? OK : BILLING_UNAVAILABLE;
            }
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            synchronized (InAppBillingService.class) {
                List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (!available || skus == null) {
                    return response(available ? DEVELOPER_ERROR : BILLING_UNAVAILABLE);
                }
                ArrayList<String> details = new ArrayList<String>();
                for (String sku : skus) {
                    JSONObject product = catalogue.get(sku);
                    if (product != null && product.optString("type").equals(type)) {
                        details.add(product.toString());
                    }
                }
                Bundle bundle = response(OK);
                bundle.putStringArrayList("DETAILS_LIST", details);
                return bundle;
            }
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            return getBuyIntentToReplaceSkus(apiVersion, packageName, null, sku, type, developerPayload);
        }

        @Override
        public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus,
                String newSku, String type, String developerPayload) {
            synchronized (InAppBillingService.class) {
                JSONObject product = catalogue.get(newSku);
                if (!available) {
                    return response(BILLING_UNAVAILABLE);
                } else if (product == null || !product.optString("type").equals(type)) {
                    return response(ITEM_UNAVAILABLE);
                } else if (ownedToken(newSku, type) != null) {
                    return response(ITEM_ALREADY_OWNED);
                }
                ArrayList<String> replaced = new ArrayList<String>();
                for (String oldSku : oldSkus == null ? new ArrayList<String>() : oldSkus) {
                    if (ownedToken(oldSku, "subs") == null) {
                        return response(DEVELOPER_ERROR);
                    }
                    replaced.add(oldSku);
                }
                Intent buy = new Intent(InAppBillingService.this, BuyActivity.class).putExtra("packageName", packageName)
                        .putExtra("sku", newSku).putExtra("type", type).putExtra("developerPayload", developerPayload)
                        .putStringArrayListExtra("oldSkus", replaced);
                Bundle bundle = response(OK);
                bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, ++purchases,
                        buy, PendingIntent.FLAG_IMMUTABLE));
                return bundle;
            }
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            synchronized (InAppBillingService.class) {
                if (!available) {
                    return response(BILLING_UNAVAILABLE);
                }
                ArrayList<String> data = new ArrayList<String>();
                ArrayList<String> signatures = new ArrayList<String>();
                for (String[] purchase : owned.values()) {
                    if (purchase[0].equals(type)) {
                        data.add(purchase[1]);
                        signatures.add(purchase[2]);
                    }
                }
                // Only the data and signature lists come back, all in one bundle with
                // continuationToken ignored; Play also returns INAPP_PURCHASE_ITEM_LIST and, for
                // long lists, INAPP_CONTINUATION_TOKEN.
                Bundle bundle = response(OK);
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
                bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return bundle;
            }
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingService.class) {
                String[] purchase = owned.get(purchaseToken);
                if (!available) {
                    return BILLING_UNAVAILABLE;
                } else if (purchase == null || !purchase[0].equals("inapp")) {
                    return ITEM_NOT_OWNED;
                }
                owned.remove(purchaseToken);
                return OK;
            }
        }

        @Override
        public int isPromoEligible(int apiVersion, String packageName, String type) {
            synchronized (InAppBillingService.class) {
                return promoEligible ? 9 : OK;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** The purchase screen: it ends at once, cancelled unless a test approved this purchase. */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Intent in = getIntent();
            synchronized (InAppBillingService.class) {
                PrivateKey key = nextPurchaseKey;
                nextPurchaseKey = null;
                if (key == null) {
                    setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
                } else {
                    try {
                        // The token is built from the sku and the count of buy intents made so
                        // far, where Play's purchase tokens are opaque strings.
                        String token = "token." + in.getStringExtra("sku") + "." + purchases;
                        // Subscription purchases get the same fields as one-time ones here, with
                        // no autoRenewing field as Play's subscription purchase data has.
                        String data = new JSONObject().put("packageName", in.getStringExtra("packageName"))
                                .put("productId", in.getStringExtra("sku")).put("purchaseTime", System.currentTimeMillis())
                                .put("purchaseState", nextPurchaseState).put("developerPayload", in.getStringExtra("developerPayload"))
                                .put("purchaseToken", token).toString();
                        Signature signer = Signature.getInstance("SHA1withRSA");
                        signer.initSign(key);
                        signer.update(data.getBytes("UTF-8"));
                        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
                        for (String oldSku : in.getStringArrayListExtra("oldSkus")) {
                            owned.remove(ownedToken(oldSku, "subs"));
                        }
                        owned.put(token, new String[] {in.getStringExtra("type"), data, signature, in.getStringExtra("sku")});
                        setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK)
                                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            finish();
        }
    }
}

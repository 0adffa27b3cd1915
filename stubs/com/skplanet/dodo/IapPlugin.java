// Stand-in for SK Planet T store IAP's IapPlugin (the T store's payment and command service, on its
// "development" or "release" server). Like the SDK, a request is accepted at once (a Bundle with
// "req.rescode") and answered later, on the main thread, through the RequestCallback. It answers from
// state the run or a test gives it: each server's catalogue (addProduct) and the user's purchases on
// it (addPurchase). A payment is unpaid (cancelled, code 9100) unless a test's own call
// approveNextPayment() lets the next one succeed.
package com.skplanet.dodo;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IapPlugin {
    private static final int MAX_PRODUCTS = 40;
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /** Per server: product JSON by id. */
    private static final Map<String, Map<String, JSONObject>> catalogues = new HashMap<String, Map<String, JSONObject>>();
    /** Per server: ids of the products the user owns. */
    private static final Map<String, List<String>> purchases = new HashMap<String, List<String>>();
    private static boolean nextPaymentApproved;
    private static int requests;

    private final String server;

    public interface RequestCallback {
        void onResponse(IapResponse response);

        void onError(String requestId, String errorCode, String errorMessage);
    }

    private IapPlugin(String server) {
        this.server = server;
    }

    public static IapPlugin getPlugin(Context context, String mode) {
        if (!mode.equals("development") && !mode.equals("release")) {
            throw new IllegalArgumentException("Unknown mode " + mode);
        }
        return new IapPlugin(mode);
    }

    private static Map<String, JSONObject> catalogue(String server) {
        if (!catalogues.containsKey(server)) {
            catalogues.put(server, new LinkedHashMap<String, JSONObject>());
            purchases.put(server, new ArrayList<String>());
        }
        return catalogues.get(server);
    }

    /** kind is "consumable" or "non-consumable"; price in won. */
    public static synchronized void addProduct(String server, String id, String name, String kind, int price)
            throws JSONException {
        catalogue(server).put(id, new JSONObject().put("id", id).put("name", name).put("kind", kind).put("price", price));
    }

    public static synchronized void addPurchase(String server, String id) {
        catalogue(server);
        purchases.get(server).add(id);
    }

    public static synchronized void approveNextPayment() {
        nextPaymentApproved = true;
    }

    /** Forgets the catalogues and purchases. */
    public static synchronized void reset() {
        catalogues.clear();
        purchases.clear();
        nextPaymentApproved = false;
    }

    /**
     * Does nothing here, while the SDK's exit releases the plugin's connection to the T store
     * service.
     */
    public void exit() {
    }

    private static Bundle accepted(int code, String message) {
        Bundle bundle = new Bundle();
        bundle.putInt("req.rescode", code);
        bundle.putString("req.resmsg", message);
        return bundle;
    }

    private Bundle answer(String method, JSONObject result, final RequestCallback callback) throws JSONException {
        final String reply = new JSONObject().put("api_version", "3").put("identifier", "req" + (++requests))
                .put("method", method).put("result", result).toString();
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(new IapResponse(reply));
            }
        });
        return accepted(0, "accepted");
    }

    private static JSONObject result(String code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    /** request_product_info, request_purchase_history and change_product_properties/subtract_points. */
    public Bundle sendCommandRequest(String request, RequestCallback callback) {
        synchronized (IapPlugin.class) {
            try {
                JSONObject param = new JSONObject(request).getJSONObject("param");
                String method = new JSONObject(request).getString("method");
                JSONArray ids = param.optJSONArray("product_id");
                Map<String, JSONObject> catalogue = catalogue(server);
                List<String> owned = purchases.get(server);
                if (ids != null && ids.length() > MAX_PRODUCTS) {
                    return accepted(-1, "more than " + MAX_PRODUCTS + " products");
                }
                JSONArray products = new JSONArray();
                if (method.equals("request_product_info")) {
                    for (int i = 0; i < ids.length(); i++) {
                        if (catalogue.containsKey(ids.getString(i))) {
                            products.put(new JSONObject(catalogue.get(ids.getString(i)).toString()).put("validity", 0));
                        }
                    }
                } else if (method.equals("request_purchase_history")) {
                    for (String id : owned) {
                        products.put(new JSONObject(catalogue.get(id).toString()).put("validity", 1));
                    }
                    if (owned.isEmpty()) {
                        return answer(method, result("3001", "no purchase history"), callback);
                    }
                } else if (method.equals("change_product_properties") && "subtract_points".equals(param.optString("action"))) {
                    for (int i = 0; i < ids.length(); i++) {
                        String id = ids.getString(i);
                        boolean subtracted = catalogue.containsKey(id)
                                && catalogue.get(id).getString("kind").equals("consumable") && owned.remove(id);
                        products.put(new JSONObject().put("id", id).put("status",
                                result(subtracted ? "0" : "1", subtracted ? "subtracted" : "not owned")));
                    }
                } else {
                    return accepted(-1, "unknown method " + method);
                }
                return answer(method, result("0", "success").put("product", products), callback);
            } catch (JSONException e) {
                return accepted(-1, "malformed request " + e.getMessage());
            }
        }
    }

    /** A query string "appid=..&product_id=..&api_version=..". */
    public Bundle sendPaymentRequest(String query, RequestCallback callback) {
        synchronized (IapPlugin.class) {
            try {
                String id = Uri.parse("?" + query).getQueryParameter("product_id");
                JSONObject product = catalogue(server).get(id);
                boolean approved = nextPaymentApproved;
                nextPaymentApproved = false;
                if (product == null) {
                    return answer("purchase", result("1003", "unknown product " + id), callback);
                } else if (!approved) {
                    return answer("purchase", result("9100", "payment cancelled"), callback);
                }
                purchases.get(server).add(id);
                // The transaction id and receipt are made up locally, where the SDK gets them from
                // the T store server.
                String txid = "TX" + server.charAt(0) + (++requests);
                return answer("purchase", result("0", "success").put("txid", txid)
                        .put("receipt", new JSONObject().put("txid", txid).put("product_id", id).toString()), callback);
            } catch (JSONException e) {
                return accepted(-1, "malformed request " + e.getMessage());
            }
        }
    }
}

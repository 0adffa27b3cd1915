/*
 * Turns a T Store JSON reply into immutable value objects and checks them. responseFromJson reads
 * the top-level fields and hands the "result" object to resultFromJson, which reads each entry of
 * its "product" array with productFromJson and statusFromJson. validate then enforces the fields
 * each method needs when the result code is 0. IabHelper.parseResponse runs both steps in that
 * order, so code that receives a parsed response may rely on the checked fields.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.text.TextUtils;

import com.nordanix.plugins.ainapppurchase.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONResponse {
    /**
     * One product entry. Strings that are absent stay null, while an absent price or validity
     * reads as 0 because optInt defaults to 0.
     */
    public static class Product {
        public final String id;

        public final String kind;

        public final String name;

        /**
         * Whole amount, used as is by TStoreIAP in a won price string, e.g. 1100 becomes "₩1100".
         */
        public final int price;

        public final Status status;

        public final int validity;

        public Product(String id, String name, String kind, int price, int validity, Status status) {
            this.id = id;
            this.name = name;
            this.kind = kind;
            this.price = price;
            this.validity = validity;
            this.status = status;
        }
    }

    public static class Result {
        /**
         * Kept as the string the server sent; getIntCode parses it when a number is needed.
         */
        public final String code;

        public final String message;

        public final List<Product> products;

        public final String receipt;

        /**
         * Filled from the "txid" key of the result.
         */
        public final String token;

        public Result(String code, String message, String token, String receipt,
                List<Product> products) {
            this.code = code;
            this.message = message;
            this.token = token;
            this.receipt = receipt;
            this.products = products;
        }

        /**
         * parseInt throws NumberFormatException for a null or non-numeric code, so validate
         * requires a non-null code before calling this.
         */
        public int getIntCode() {
            return Integer.parseInt(code);
        }
    }

    public static class Status {
        public final String code;

        public final String message;

        public Status(String code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Returns null for a null object; array entries that are not objects never get here, because
     * getJSONObject throws JSONException first.
     */
    public static Product productFromJson(JSONObject jsonObject) throws JSONException {
        return jsonObject != null ? new Product(
                jsonObject.optString("id", null),
                jsonObject.optString("name", null),
                jsonObject.optString("kind", null),
                jsonObject.optInt("price"),
                jsonObject.optInt("validity"),
                statusFromJson(jsonObject.optJSONObject("status")))
                : null;
    }

    /**
     * The "identifier" key becomes requestId. A missing "result" object leaves result null, which
     * validate rejects.
     */
    public static JSONResponse responseFromJson(JSONObject jsonObject) throws JSONException {
        return jsonObject != null ? new JSONResponse(
                jsonObject.optString("api_version", null),
                jsonObject.optString("identifier", null),
                jsonObject.optString("method", null),
                resultFromJson(jsonObject.optJSONObject("result")))
                : null;
    }

    public static Result resultFromJson(JSONObject jsonObject) throws JSONException {
        Result result = null;
        if (jsonObject != null) {
            // products is always a list, empty when "product" is absent, so a parsed result never
            // has null products.
            List<Product> products = new ArrayList<Product>();
            JSONArray array = jsonObject.optJSONArray("product");
            if (array != null) {
                for (int k = 0; k < array.length(); ++k) {
                    products.add(productFromJson(array.getJSONObject(k)));
                }
            }
            result = new Result(
                    jsonObject.optString("code", null),
                    jsonObject.optString("message", null),
                    jsonObject.optString("txid", null),
                    jsonObject.optString("receipt", null),
                    products);
        }
        return result;
    }

    /**
     * optString without a fallback returns an empty string for a missing key, so code and message
     * are never null here; only a missing "status" object gives null.
     */
    public static Status statusFromJson(JSONObject jsonObject) {
        return jsonObject != null ? new Status(
                jsonObject.optString("code"), jsonObject.optString("message"))
                : null;
    }

    /**
     * Each check goes through Common.require, with the failing path as its message. The per-method
     * checks run only for code 0, so a reply with a non-zero code passes with just the top-level
     * fields and its code checked, and callers such as failUnlessErrorCode judge it.
     */
    public static void validate(JSONResponse response) {
        Common.require(response != null, "response == null");
        Common.require(response.apiVersion != null, "response.apiVersion == null");
        Common.require(response.requestId != null, "response.requestId == null");
        Common.require(response.method != null, "response.method == null");
        Common.require(response.result != null, "response.result == null");

        String method = response.method;
        Result result = response.result;
        Common.require(result.code != null, "response.result.code != null");
        // For example, method "purchase" with code "0" also needs receipt and token, while the
        // same method with code "9100" skips both checks.
        if (result.getIntCode() == 0) {
            if (TextUtils.equals(method, "purchase")) {
                Common.require(result.receipt != null, "response.result.receipt == null");
                Common.require(result.token != null, "response.result.token == null");
            }

            if (result.products != null) {
                for (Product product : result.products) {
                    Common.require(product != null, "response.result.products[?] == null");
                    Common.require(product.id != null, "response.result.products[?].id == null");

                    // The server echoes the request's method, as it does "purchase" above.
                    boolean checkName = TextUtils.equals(method, "request_product_info");
                    boolean checkKind = TextUtils.equals(method, "request_purchase_history");
                    boolean checkStatus =
                            TextUtils.equals(method, "change_product_properties");
                    // Each product needs at most one of name or status, depending on the method,
                    // while kind is required for both product-info and purchase-history replies.
                    if (checkName) {
                        Common.require(product.name != null,
                                "response.result.products[?].name == null");
                    } else if (checkStatus) {
                        Common.require(product.status != null,
                                "response.result.products[?].status == null");
                        Common.require(product.status.code != null,
                                "response.result.products[?].status.code == null");
                        Common.require(product.status.message != null,
                                "response.result.products[?].status.message == null");
                    }
                    if (checkName || checkKind) {
                        Common.require(product.kind != null,
                                "response.result.products[?].kind == null");
                    }
                }
            }
        }
    }

    public final String apiVersion;

    public final String method;

    public final String requestId;

    public final Result result;

    public JSONResponse(String apiVersion, String requestId, String method, Result result) {
        this.apiVersion = apiVersion;
        this.requestId = requestId;
        this.method = method;
        this.result = result;
    }
}

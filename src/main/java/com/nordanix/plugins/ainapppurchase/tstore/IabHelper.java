/*
 * Wraps the T Store IapPlugin in RxJava Observables. getPlugin obtains the plugin, buildRequest
 * writes the JSON command strings, and sendCommandRequest or sendPaymentRequest turn one plugin
 * call into an Observable that emits a single IapResponse. IapCallback carries the asynchronous
 * outcome to the subscriber, while handleRequestErrors checks the Bundle the plugin returns
 * straight away. Callers then map responses through RESPONSE_PARSER, which parses and validates
 * them into JSONResponse, and may map them through failUnlessErrorCode to reject result codes they
 * do not expect.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.content.Context;
import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.util.Common;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;

public class IabHelper {
    /**
     * Adapts the plugin's callback to one Rx subscriber: a response becomes onNext followed by
     * onCompleted, an error becomes onError, and nothing is delivered once the subscriber has
     * unsubscribed.
     */
    private static class IapCallback implements IapPlugin.RequestCallback {
        private final Subscriber<? super IapResponse> mSubscriber;

        public IapCallback(Subscriber<? super IapResponse> subscriber) {
            mSubscriber = subscriber;
        }

        public void onResponse(IapResponse response) {
            if (!mSubscriber.isUnsubscribed()) {
                mSubscriber.onNext(response);
                mSubscriber.onCompleted();
            }
        }

        public void onError(String code, String resultCode, String resultMessage) {
            if (!mSubscriber.isUnsubscribed()) {
                // The message is built from resultCode and resultMessage only, so the first code
                // argument is not part of it.
                mSubscriber.onError(new RuntimeException(resultCode + ", " + resultMessage));
            }
        }
    }

    /**
     * Lets parseResponse be used in Observable.map chains; a single stateless instance is shared
     * as RESPONSE_PARSER.
     */
    private static class ResponseParser implements Func1<IapResponse, JSONResponse> {
        @Override
        public JSONResponse call(IapResponse response) {
            return parseResponse(response);
        }
    }

    public static final Func1<IapResponse, JSONResponse> RESPONSE_PARSER = new ResponseParser();

    /**
     * Builds a command such as
     * {"method":"request_product_info","param":{"appid":"K","product_id":["a","b"]}} for appKey K,
     * no action and IDs a and b. The action and product_id keys are written only when their
     * arguments are non-null, so a null list leaves the key out while an empty list writes an
     * empty array.
     */
    public static String buildRequest(String appKey, String method, String action,
            List<String> productIds) {
        Common.require(method != null, "method == null");
        Common.require(appKey != null, "appId == null");
        try {
            JSONStringer stringer = new JSONStringer().object()
                    .key("method").value(method)
                    .key("param").object()
                    .key("appid").value(appKey);
            if (action != null) {
                stringer = stringer.key("action").value(action);
            }
            if (productIds != null) {
                stringer = stringer.key("product_id").array();
                for (String productId : productIds) {
                    stringer = stringer.value(productId);
                }
                stringer = stringer.endArray();
            }
            // The two endObject calls close "param" first and then the outer object; JSONStringer
            // needs these to match the two object calls above.
            return stringer
                    .endObject()
                    .endObject()
                    .toString();
        } catch (JSONException e) {
            throw Common.propagate(e);
        }
    }

    public static String buildRequest(String appKey, String method, List<String> productIds) {
        return buildRequest(appKey, method, null, productIds);
    }

    /**
     * Builds the message as "code, message" from the parsed result, for example "9100, msg";
     * callers throw the returned exception themselves.
     */
    public static RuntimeException exceptionWithErrorCode(JSONResponse response) {
        return new RuntimeException(response.result.code + ", " + response.result.message);
    }

    /**
     * Passes the response through unchanged when its numeric code is in expected, e.g. code "3001"
     * with expected [0, 3001]; any other code throws. getIntCode parses the code string, so the
     * response should already have passed validate.
     */
    public static JSONResponse failUnlessErrorCode(JSONResponse response,
            Collection<Integer> expected) {
        if (!expected.contains(response.result.getIntCode())) {
            throw exceptionWithErrorCode(response);
        }
        return response;
    }

    /**
     * Form for use in Observable.map, so that an unexpected code ends the chain through onError.
     */
    public static Func1<JSONResponse, JSONResponse> failUnlessErrorCode(
            final Collection<Integer> expected) {
        return new Func1<JSONResponse, JSONResponse>() {
            @Override
            public JSONResponse call(JSONResponse response) {
                return failUnlessErrorCode(response, expected);
            }
        };
    }

    /**
     * Nothing runs until subscription; then IapPlugin.getPlugin is called inside the Runnable
     * handed to Common.runOnUIThread, and the plugin is emitted once, followed by completion.
     */
    public static Observable<IapPlugin> getPlugin(final Context context,
            final String environment) {
        return Observable.create(new Observable.OnSubscribe<IapPlugin>() {
            @Override
            public void call(final Subscriber<? super IapPlugin> subscriber) {
                Common.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        IapPlugin plugin = IapPlugin.getPlugin(context, environment);
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(plugin);
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        });
    }

    /**
     * A missing "req.rescode" reads as -1, so an empty Bundle counts as a failure; only a code of 0
     * lets the async callback result stand.
     */
    private static void handleRequestErrors(Bundle response,
            final Subscriber<? super IapResponse> subscriber) {
        int code = response.getInt("req.rescode", -1);
        if (code == 0) {
            return;
        }
        String message = response.getString("req.resmsg");
        if (!subscriber.isUnsubscribed()) {
            subscriber.onError(new IllegalArgumentException("Request failed with (" + code + ", "
                    + message + ")"));
        }
    }

    /**
     * JSON syntax errors become IllegalArgumentException carrying the raw content, and validation
     * failures are rethrown with the content appended, e.g. "response.method == null in {...}". A
     * non-numeric result code makes parseInt throw NumberFormatException, which is an
     * IllegalArgumentException and so gets the same treatment.
     */
    public static JSONResponse parseResponse(IapResponse response) {
        String content = response.getContentToString();
        JSONResponse result;
        try {
            result = JSONResponse.responseFromJson(new JSONObject(content));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Failed to parse response " + content, e);
        }
        try {
            JSONResponse.validate(result);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(e.getMessage() + " in " + content);
        }
        return result;
    }

    /**
     * Every subscription sends the command again, because the plugin call is made inside
     * OnSubscribe. The asynchronous answer arrives through IapCallback, and the Bundle returned by
     * the call is checked by handleRequestErrors, which turns a non-zero code into onError.
     */
    public static Observable<IapResponse> sendCommandRequest(final IapPlugin plugin,
            final String request) {
        Common.require(plugin != null, "plugin == null");
        Common.require(request != null, "request == null");
        return Observable.create(new Observable.OnSubscribe<IapResponse>() {
                @Override
                public void call(final Subscriber<? super IapResponse> subscriber) {
                    Bundle response = plugin.sendCommandRequest(request, new IapCallback(subscriber));
                    handleRequestErrors(response, subscriber);
                }
        });
    }

    /**
     * Same pattern as sendCommandRequest but through the plugin's payment call; here the request
     * is the query string that TStoreIAP.requestPurchase builds, not JSON.
     */
    public static Observable<IapResponse> sendPaymentRequest(final IapPlugin plugin,
            final String request) {
        Common.require(plugin != null, "plugin == null");
        Common.require(request != null, "request == null");
        return Observable.create(new Observable.OnSubscribe<IapResponse>() {
                @Override
                public void call(final Subscriber<? super IapResponse> subscriber) {
                    Bundle response = plugin.sendPaymentRequest(request, new IapCallback(subscriber));
                    handleRequestErrors(response, subscriber);
                }
        });
    }
}

/*
 * Wraps the callback-based Tapjoy SDK calls in RxJava Observables so callers can chain connecting,
 * reading the point balance, spending points and loading a full-screen ad. Each Observable is
 * built with Observable.create, so nothing is sent until someone subscribes, and the SDK request
 * is sent again for every subscription. Each SDK callback checks isUnsubscribed before signalling,
 * so a late reply after unsubscription is dropped. The TapjoyConnect emitted by the connect call
 * is the instance the other methods take, and tuple2 supplies a pairing function for combining two
 * such streams.
 */
package com.nordanix.plugins.aads.tapjoy;

import android.content.Context;

import com.nordanix.plugins.aads.util.Tuple2;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyFullScreenAdNotifier;
import com.tapjoy.TapjoyNotifier;
import com.tapjoy.TapjoySpendPointsNotifier;

import java.util.Hashtable;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func2;
import rx.schedulers.Schedulers;

public class TapjoyRx {
    /**
     * Immutable result holding a currency name and a point amount, emitted by both the balance
     * query and the spend call.
     */
    public static class TapjoyPoints {
        public final String currencyName;
        public final int amount;

        public TapjoyPoints(String currencyName, int amount) {
            this.currencyName = currencyName;
            this.amount = amount;
        }
    }

    public static Observable<TapjoyConnect> requestTapjoyConnect(final Context context, final String sdkKey, final String secretKey, final Hashtable<String, ?> connectFlags) {
        return Observable.create(new Observable.OnSubscribe<TapjoyConnect>() {
            @Override
            public void call(final Subscriber<? super TapjoyConnect> subscriber) {
                // Success emits the instance from getTapjoyConnectInstance followed by completion,
                // so a subscriber gets exactly one item; failure ends the stream with an error and
                // no item.
                TapjoyConnect.requestTapjoyConnect(context, sdkKey, secretKey, connectFlags, new TapjoyConnectNotifier() {
                    @Override
                    public void connectFail() {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Exception()); // "message" will be null
                        }
                    }

                    @Override
                    public void connectSuccess() {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(TapjoyConnect.getTapjoyConnectInstance());
                            subscriber.onCompleted();
                        }
                    }
                });
            }
        }).subscribeOn(Schedulers.io());
    }

    public static Observable<TapjoyPoints> getTapPoints(final TapjoyConnect tapjoy) {
        return Observable.create(new Observable.OnSubscribe<TapjoyPoints>() {
            @Override
            public void call(final Subscriber<? super TapjoyPoints> subscriber) {
                tapjoy.getTapPoints(new TapjoyNotifier() {
                    @Override
                    public void getUpdatePoints(String currencyName, int pointTotal) {
                        if (!subscriber.isUnsubscribed()) {
                            // pointTotal is passed through as the amount, so the result is the
                            // balance exactly as the SDK reports it.
                            subscriber.onNext(new TapjoyPoints(currencyName, pointTotal));
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void getUpdatePointsFailed(String error) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Exception(error));
                        }
                    }
                });
            }
        });
    }

    public static Observable<?> getFullScreenAd(final TapjoyConnect tapjoy) {
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
                tapjoy.getFullScreenAd(new TapjoyFullScreenAdNotifier() {
                    @Override
                    public void getFullScreenAdResponse() {
                        if (!subscriber.isUnsubscribed()) {
                            // Success completes with no items, so callers can only wait for
                            // completion or an error; the failure code survives only as text in
                            // the exception message.
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void getFullScreenAdResponseFailed(int error) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Exception("Failed to preload full screen ad with error=" + error));
                        }
                    }
                });
            }
        });
    }

    public static Observable<TapjoyPoints> spendTapPoints(final TapjoyConnect tapjoy, final int amount) {
        return Observable.create(new Observable.OnSubscribe<TapjoyPoints>() {
            @Override
            public void call(final Subscriber<? super TapjoyPoints> subscriber) {
                tapjoy.spendTapPoints(amount, new TapjoySpendPointsNotifier() {
                    @Override
                    public void getSpendPointsResponse(String currencyName, int pointTotal) {
                        if (!subscriber.isUnsubscribed()) {
                            // The emitted amount is the amount the caller asked to spend; the
                            // pointTotal reported by the SDK is not used.
                            subscriber.onNext(new TapjoyPoints(currencyName, amount));
                            subscriber.onCompleted();
                        }
                    }

                    @Override
                    public void getSpendPointsResponseFailed(String error) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onError(new Exception(error));
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns a fresh Func2 that packs its two arguments into a Tuple2, usable as the combining
     * function of operators such as zip, e.g. pairing a TapjoyConnect with its TapjoyPoints.
     */
    public static <T, U> Func2<T, U, Tuple2<T, U>> tuple2() {
        return new Func2<T, U, Tuple2<T, U>>() {
            @Override
            public Tuple2<T, U> call(final T t, final U u) {
                return new Tuple2<>(t, u);
            }
        };
    }
}

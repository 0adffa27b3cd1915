/*
 * Builds deferred Rx observables around the billing service's calls. Each remote call runs only
 * when subscribed, on the subscriber's thread unless a scheduler is given. getPurchases pages
 * through owned items, and getSkuDetails splits a sku list into chunks and merges their details.
 * getBuyIntentToReplaceSkus2 uses getPurchases to choose between a plain buy intent and a
 * replace-skus intent. isPromoEligible and getBuyIntent pass on the service's raw answer without a
 * response-code check.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.os.Bundle;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Func1;

/**
 * Wraps billing service (API v3) calls as Rx observables. A non-zero response code becomes a
 * RequestFailedException.
 */
public class IabHelper
{
  /**
   * Passed as the API version to every call here except getBuyIntentToReplaceSkus, which is given
   * version 5.
   */
  static final int API_VERSION = 3;
  /** The service answers at most this many skus per getSkuDetails call. */
  private static final int MAX_SKUS_PER_DETAILS_REQUEST = 20;

  /**
   * One owned purchase as getPurchases reads it: the type it was queried with, the raw purchase
   * JSON and its signature.
   */
  public static class PurchasedItem
  {
    public final String type;
    public final String data;
    public final String signature;

    public PurchasedItem(String type, String data, String signature)
    {
      this.type = type;
      this.data = data;
      this.signature = signature;
    }
  }

  /**
   * Returns the bundle unchanged for code 0 so calls can be chained; a missing code counts as 0.
   * Any other code throws, e.g. code 7 gives "getPurchases() Failed: 7:Item Already Owned".
   */
  private static Bundle checkResponse(String request, Bundle response) throws RequestFailedException
  {
    int code = IABUtils.getResponseCodeFromBundle(response);
    if (code != 0) {
      throw new RequestFailedException(request + " Failed: " + IABUtils.getResponseDesc(code));
    }
    return response;
  }

  public static Observable<Integer> isPromoEligible(final IInAppBillingService service,
    final String packageName, final String type)
  {
    return Observable.fromCallable(new Callable<Integer>() {
      @Override public Integer call() throws Exception {
        // The service's int answer is emitted as it is.
        return service.isPromoEligible(API_VERSION, packageName, type);
      }
    });
  }

  /**
   * Emits every owned item of the type, following the continuation token page by page.
   */
  public static Observable<PurchasedItem> getPurchases(final IInAppBillingService service,
    final String packageName, final String type)
  {
    return Observable.create(new Observable.OnSubscribe<PurchasedItem>() {
      @Override public void call(Subscriber<? super PurchasedItem> subscriber) {
        try {
          // A null token asks the service for the first page.
          String continuationToken = null;
          do {
            Bundle response = checkResponse("getPurchases()",
              service.getPurchases(API_VERSION, packageName, type, continuationToken));
            // The two lists are read by the same index, so the signature at i belongs to the
            // purchase at i, and data.size() drives the loop.
            List<String> data = response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            for (int i = 0; i < data.size(); i++) {
              subscriber.onNext(new PurchasedItem(type, data.get(i), signatures.get(i)));
            }
            // An empty or missing token ends the loop after this page.
            continuationToken = response.getString("INAPP_CONTINUATION_TOKEN");
          } while (!TextUtils.isEmpty(continuationToken));
          subscriber.onCompleted();
        } catch (Exception ex) {
          subscriber.onError(ex);
        }
      }
    });
  }

  /**
   * Emits the details JSON of each sku the store knows, asking for at most 20 skus a call.
   */
  public static Observable<String> getSkuDetails(final IInAppBillingService service,
    final String packageName, final String type, List<String> skus, final Scheduler scheduler)
  {
    // Each chunk becomes its own service call subscribed on the given scheduler, so chunks may run
    // at once and their details arrive in the order the calls finish.
    return Observable.from(Common.partition(skus, MAX_SKUS_PER_DETAILS_REQUEST))
      .flatMap(new Func1<List<String>, Observable<List<String>>>() {
        @Override public Observable<List<String>> call(final List<String> chunk) {
          return Observable.fromCallable(new Callable<List<String>>() {
            @Override public List<String> call() throws Exception {
              Bundle query = new Bundle();
              // A copy, because putStringArrayList needs an ArrayList and the chunk may be another
              // List type.
              query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(chunk));
              // A failing chunk ends the whole merged stream with its error.
              return checkResponse("getSkuDetails()",
                service.getSkuDetails(API_VERSION, packageName, type, query))
                .getStringArrayList("DETAILS_LIST");
            }
          }).subscribeOn(scheduler);
        }
      }).flatMapIterable(new Func1<List<String>, Iterable<String>>() {
        // Flattens each chunk's list so subscribers see one details string per sku.
        @Override public Iterable<String> call(List<String> details) {
          return details;
        }
      });
  }

  public static Observable<Bundle> getBuyIntent(final IInAppBillingService service,
    final String packageName, final String sku, final String type, final String payload)
  {
    return Observable.fromCallable(new Callable<Bundle>() {
      @Override public Bundle call() throws Exception {
        return service.getBuyIntent(API_VERSION, packageName, sku, type, payload);
      }
    });
  }

  /**
   * Buys the sku in place of those of oldSkus the user owns as subscriptions; with none of them
   * owned it is a plain buy.
   */
  public static Observable<Bundle> getBuyIntentToReplaceSkus2(final IInAppBillingService service,
    final String packageName, final List<String> oldSkus, final String sku, final String type,
    final String payload)
  {
    // With no old skus there is nothing to replace, so subscriptions are not queried.
    if (oldSkus == null || oldSkus.isEmpty()) {
      return getBuyIntent(service, packageName, sku, type, payload);
    }
    // Only subscriptions are looked up, whatever type the new purchase has.
    return getPurchases(service, packageName, "subs").map(new Func1<PurchasedItem, String>() {
      @Override public String call(PurchasedItem item) {
        // Unreadable purchase JSON gives a null productId here.
        return IABUtils.getValueFromJSON("productId", item.data);
      }
    }).filter(new Func1<String, Boolean>() {
      @Override public Boolean call(String ownedSku) {
        return oldSkus.contains(ownedSku);
      }
    }).toList().flatMap(new Func1<List<String>, Observable<Bundle>>() {
      // toList waits for every page of purchases, so this runs once. For example, oldSkus [a, b]
      // with only b owned gives [b].
      @Override public Observable<Bundle> call(final List<String> ownedOldSkus) {
        // None of oldSkus is owned, so the purchase falls back to a plain buy intent.
        if (ownedOldSkus.isEmpty()) {
          return getBuyIntent(service, packageName, sku, type, payload);
        }
        return Observable.fromCallable(new Callable<Bundle>() {
          @Override public Bundle call() throws Exception {
            return service.getBuyIntentToReplaceSkus(5, packageName, ownedOldSkus, sku, type,
              payload);
          }
        });
      }
    });
  }
}

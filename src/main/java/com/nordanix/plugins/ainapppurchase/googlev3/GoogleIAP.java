/*
 * Connects to the store's in-app billing service over a bound Android service and offers
 * purchasing, store and owned item queries, consumption and promo eligibility through the
 * AInAppPurchase interface. Results go to the Callbacks given at construction. The constructor
 * wires a promo eligibility stream. init must run next: it creates the single-thread executor, the
 * SQLite helper and the ItemConsumer, then binds the service, whose ServiceConnectionImpl stores
 * the binder, drains unconsumed tokens and triggers the first promo check. Purchases flow from
 * requestPurchase through a helper activity to onActivityResult, which verifies the receipt.
 * Unmanaged items are consumed after confirm by recording each token in a table until the service
 * accepts it.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.MiscUtils;
import com.nordanix.plugins.ainapppurchase.util.OnActivityResultHelperActivity;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.CompositeSubscription;

/**
 * Billing API v3
 */
public class GoogleIAP implements AInAppPurchase
{
  /**
   * For requesting purchases from the user
   * */
  private static final int REQUEST_CODE_PURCHASE = 1001;

  private final Logger mLog = LoggerFactory.getLogger(getClass());
  /**
   * Latest promo eligibility result. The Rx subscriber writes it and isUserPromoEligible reads it
   * from other threads, hence the atomic.
   */
  private final AtomicBoolean mUserPromoEligible;
  /**
   * Copied into a HashSet so membership tests are hash lookups; membership decides, through
   * MiscUtils.adjustType, how an in-app sku's type is refined.
   */
  private final Collection<String> mManagedItems;
  /**
   * Emits after each service connection, so a promo check follows every bind.
   */
  private final Subject<Object, Object> mInitializedStream;
  /**
   * Emits after each purchase activity result, so eligibility is rechecked after a purchase
   * attempt.
   */
  private final Subject<String, String> mPurchaseRequestStream;
  /**
   * Emits on every isUserPromoEligible call; the constructor throttles it to at most one check per
   * minute.
   */
  private final Subject<Object, Object> mPromoEligibilityUpdatesStream;
  private final CompositeSubscription mSubscriptions;
  /**
   * Maps each subscription sku to the other skus of its group, as built by buildMapOfGroups.
   */
  private final Map<String, List<String>> mSubscriptionGroups;
  private final String mPackageName;
  private final String mPublicKey;
  private final Callbacks mCallbacks;
  private final Context mContext;
  private final Callable<Activity> mActivityGetter;
  /**
   * Set in init; together with the consumer and executor below, it is null until init has run.
   */
  private SQLiteOpenHelper mSqlOpenHelper;
  private ItemConsumer mConsumer;
  private ExecutorService mExecutor;
  /**
   * Set by ServiceConnectionImpl on connect and cleared on disconnect; read through getService,
   * which throws while it is null.
   */
  private IInAppBillingService mService;
  private ServiceConnection mServiceConn;

  public GoogleIAP(Callable<Activity> activityGetter, Callbacks callbacks, String publicKey,
    Collection<String> managedItems, Collection<List<String>> subscriptionGroups)
  {
    // Only these three arguments are checked; the activity getter and callbacks are used as given.
    Common.require(!TextUtils.isEmpty(publicKey), "publicKey must be not empty");
    Common.require(managedItems != null, "managedItems can't be null");
    Common.require(subscriptionGroups != null, "subscriptionGroups can't be null");

    mActivityGetter = activityGetter;
    // Common.call invokes the getter; the application context is kept so it does not tie this
    // object to one activity.
    mContext = Common.call(mActivityGetter).getApplicationContext();
    mCallbacks = callbacks;
    mPackageName = Common.call(activityGetter).getPackageName();
    mPublicKey = publicKey;
    mManagedItems = new HashSet<>(managedItems);
    mUserPromoEligible = new AtomicBoolean();
    mInitializedStream = PublishSubject.create();
    mPurchaseRequestStream = PublishSubject.create();
    mPromoEligibilityUpdatesStream = PublishSubject.create();
    mSubscriptions = new CompositeSubscription();
    mSubscriptionGroups = buildMapOfGroups(subscriptionGroups);

    // Each emission of any of the three triggers starts one isPromoEligible call on an io thread;
    // flatMap lets overlapping checks run at once.
    Observable<Integer> promoUpdatesStream =
      Observable.merge(
        mInitializedStream,
        mPurchaseRequestStream,
        mPromoEligibilityUpdatesStream.throttleFirst(1, TimeUnit.MINUTES))
        .flatMap(new Func1<Object, Observable<Integer>>() {
          @Override public Observable<Integer> call(Object dummy) {
            return IabHelper.isPromoEligible(getService(), mPackageName, "inapp")
              .subscribeOn(Schedulers.io());
          }
        }).onErrorResumeNext(new Func1<Throwable, Observable<? extends Integer>>() {
          @Override public Observable<? extends Integer> call(Throwable throwable) {
            // Report a non-eligible response before retrying
            return Observable.<Integer>error(throwable)
              .startWith(10);
          }
        }).retry();
    mSubscriptions.add(promoUpdatesStream.subscribe(
      new Action1<Integer>() {
        @Override public void call(Integer response) {
          mLog.debug("isPromoEligible() -> {}", response);
          // Only 9 counts as eligible, so the 10 emitted on error reaches the callback as false.
          // For example, a RemoteException yields onUserPromoEligibleUpdated(false) before the
          // retry.
          boolean promoEligible = response == 9;
          mUserPromoEligible.set(promoEligible);
          mCallbacks.onUserPromoEligibleUpdated(promoEligible);
        }
      },
      new Action1<Throwable>() {
        @Override public void call(Throwable throwable) {
          // retry() resubscribes on every upstream error, so this only logs errors that still
          // reach the subscriber.
          mLog.error("BUG Failed to recover from error in isPromoEligible()", throwable);
        }
      }
    ));
  }

  /**
   * The intent names the billing bind action and is limited by setPackage to the store app's
   * package. BIND_AUTO_CREATE starts the service if needed. A false return means the system could
   * not bind, which init reports through onFailed. mServiceConn must already be set, as init does
   * first.
   */
  private boolean bindToBillingService()
  {
    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
    intent.setPackage("com.android.vending");
    return Common.call(mActivityGetter).bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
  }

  /**
   * Convert collection of Lists into map:
   *   each element is a key and the rest of the elements of the same list will be the value.
   *
   * Example: [[1, 2], [3, 4]] -> {1: [2], 2: [1], 3: [4], 4: [3]}
   * */
  private static <V> Map<V,List<V>> buildMapOfGroups(Collection<List<V>> skuGroups)
  {
    // A sku listed in two groups keeps the entry of the group processed last, since put
    // overwrites. A one-sku group maps that sku to an empty list.
    Map<V,List<V>> result = Common.createMap();
    for (List<V> group : skuGroups) {
      for (int i = 0; i < group.size(); i++) {
        // Removing from a fresh copy leaves the caller's list untouched and gives each key its own
        // list.
        List<V> copy = new ArrayList<>(group);
        V key = copy.remove(i);
        result.put(key, copy);
      }
    }
    return result;
  }

  private InAppPurchaseType convertIapType(String sku, String type)
  {
    // TextUtils.equals is null-safe. "inapp" is refined to managed or unmanaged by sku membership,
    // "subs" maps to SUBSCRIPTION, and any other string maps to UNKNOWN.
    if (TextUtils.equals(type, "inapp")) {
      return MiscUtils.adjustType(InAppPurchaseType.INAPPPURCHASE, mManagedItems.contains(sku));
    } else if (type.equals("subs")) {
      return InAppPurchaseType.SUBSCRIPTION;
    }
    return InAppPurchaseType.UNKNOWN;
  }

  /**
   * The purchase state must be 0 or UnsupportedOperationException is thrown, and that exception is
   * not among the declared ones; the callers report it as a failure. The receipt is built before
   * the signature check so that a rejection can carry its token and sku.
   */
  private Receipt getReceipt(String dataStr, String signature, InAppPurchaseType type)
  throws JSONException, ReceiptRejectedException
  {
    mLog.trace("getReceipt({}, {}, {})", dataStr, signature, type);
    JSONObject jsonObject = new JSONObject(dataStr);
    String sku = jsonObject.getString("productId");
    // The caller's coarse type is refined by whether the sku was registered as managed.
    InAppPurchaseType purchaseType = MiscUtils.adjustType(type, mManagedItems.contains(sku));
    // A missing token or payload becomes null, while a missing productId throws JSONException
    // above.
    String token = jsonObject.optString("purchaseToken", null);
    String devPayload = jsonObject.optString("developerPayload", null);
    // A missing purchaseState reads as -1, so it fails the check below like any non-zero state.
    int purchaseState = jsonObject.optInt("purchaseState", -1);
    if (purchaseState != 0) {
      throw new UnsupportedOperationException(String.
        format("Unsupported purchase state %s", purchaseState));
    }

    Receipt receipt = new Receipt(sku, token, devPayload, dataStr, signature, purchaseType);
    // The signature is checked against the public key given at construction; a mismatch carries
    // the already built receipt.
    if (!Security.verifyPurchase(mPublicKey, dataStr, signature)) {
      throw new ReceiptRejectedException(receipt);
    }
    return receipt;
  }

  private IInAppBillingService getService()
  {
    // Reading the field once into a local means a disconnect that clears it cannot change the
    // value between the null check and the return.
    IInAppBillingService service = mService;
    if (service == null) {
      throw new IllegalStateException("Not connected to service");
    }
    return service;
  }

  private ItemDescription itemDescriptionFromJson(String json) throws JSONException
  {
    JSONObject jsonObject = new JSONObject(json);
    String productId = jsonObject.getString("productId");
    String type = jsonObject.getString("type");
    InAppPurchaseType inAppPurchaseType = convertIapType(productId, type);
    Double priceAmount = null;
    // isNull is true both for a missing key and for JSON null, so either leaves the amount null.
    // Micros are divided by a million: 1990000 gives about 1.99, as a floating point value.
    if (!jsonObject.isNull("price_amount_micros")) {
      priceAmount = 0.000001 * jsonObject.getLong("price_amount_micros");
    }
    String currencyCode = null;
    if (!jsonObject.isNull("price_currency_code")) {
      currencyCode = jsonObject.getString("price_currency_code");
    }
    // optString yields an empty string when title, description or price is missing, so only
    // productId and type are required.
    return new ItemDescription(productId, jsonObject.optString("title"),
      jsonObject.optString("description"), inAppPurchaseType,
      jsonObject.optString("price"), priceAmount, currencyCode);
  }

  /**
   * Only called when debug logging is on. It opens a separate readable handle and closes it again
   * before init takes the writable one.
   */
  private void logDatabase()
  {
    mLog.debug("Log database");
    SQLiteDatabase db = mSqlOpenHelper.getReadableDatabase();
    Cursor cursor = null;
    try {
      mLog.debug("table=unsconsumed");
      cursor = db.query(ItemConsumer.UNCONSUMED_TABLE, null, null, null, null, null, null);
      while (cursor.moveToNext()) {
        // Reads column 0 as an int id and column 1 as the token, so the table's first two columns
        // must be in that order.
        int id = cursor.getInt(0);
        String token = cursor.getString(1);
        mLog.debug("id={}, token={}", id, token);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
      db.close();
    }
  }

  /**
   * Reached through the helper activity callback. Request codes other than REQUEST_CODE_PURCHASE
   * are ignored without any callback.
   */
  private void onActivityResult(int requestCode, int resultCode, Intent data,
    InAppPurchaseType type)
  {
    mLog.trace("onActivityResult({}, {}, {})", requestCode, resultCode, data);
    if (requestCode == REQUEST_CODE_PURCHASE) {
      // Every purchase result triggers a promo recheck, whether it succeeded, failed or was
      // cancelled.
      mPurchaseRequestStream.onNext(null);

      if (data == null) {
        mCallbacks.onPurchaseFailed(new IllegalAccessException("data can't be null"), null, null,
          ResponseOrigin.PURCHASE_REQUEST);
      } else {
        // The sku is read from the purchase data even on failure, so failure and cancel callbacks
        // can name it when the data is present.
        int responseCode = IABUtils.getResponseCodeFromIntent(data);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        String sku = null;
        if (purchaseData != null) {
          sku = IABUtils.getValueFromJSON("productId", purchaseData);
        }
        // Success needs all four conditions. For example, RESULT_OK with response 0 but no
        // signature falls to the next branch and is reported as a failed request with the response
        // description.
        if (resultCode == Activity.RESULT_OK && responseCode == 0 &&
          purchaseData != null && signature != null) {
          try {
            Receipt receipt = getReceipt(purchaseData, signature, type);
            mCallbacks.onPurchaseSuccessful(receipt, ResponseOrigin.PURCHASE_REQUEST);
          } catch (JSONException | UnsupportedOperationException ex) {
            mCallbacks.onPurchaseFailed(ex, null, sku,
              ResponseOrigin.PURCHASE_REQUEST);
          } catch (ReceiptRejectedException ex) {
            // A rejected receipt still gives the callback its token and sku, as built in
            // getReceipt.
            mCallbacks.onPurchaseFailed(ex, ex.getReceipt().token, ex.getReceipt().sku,
              ResponseOrigin.PURCHASE_REQUEST);
          }
        } else if (resultCode == Activity.RESULT_OK) {
          String message = "Purchase error - Response: " + IABUtils.getResponseDesc(responseCode);
          mCallbacks.onPurchaseFailed(new RequestFailedException(message), null, sku,
            ResponseOrigin.PURCHASE_REQUEST);
        } else if (resultCode == Activity.RESULT_CANCELED) {
          String message = "Purchase canceled - Response: " + IABUtils.getResponseDesc(responseCode);
          mLog.debug(message);
          mCallbacks.onPurchaseCancelled(sku);
        } else {
          String message = "Purchase failed - Result: " + resultCode + " Response: "
            + IABUtils.getResponseDesc(responseCode);
          mLog.error(message);
          mCallbacks.onPurchaseFailed(new RequestFailedException(message), null, sku,
            ResponseOrigin.PURCHASE_REQUEST);
        }
      }
    }
  }

  /**
   * Queries both item types; flatMap merges them, so descriptions of the two types may arrive
   * interleaved. An error in either query or in parsing any JSON ends the whole stream with that
   * error.
   */
  private Observable<ItemDescription> queryStoreItemsImpl(final List<String> skus)
  {
    return Observable.from(new String[] { "inapp", "subs" })
      .flatMap(new Func1<String, Observable<String>>() {
        @Override public Observable<String> call(String type) {
          return IabHelper.getSkuDetails(getService(), mPackageName, type, skus,
            Schedulers.io());
        }
      }).map(new Func1<String, ItemDescription>() {
        @Override public ItemDescription call(String json) {
          try {
            return itemDescriptionFromJson(json);
          } catch (JSONException ex) {
            // Common.propagate lets the checked exception leave the Func1; Rx then delivers it as
            // onError.
            throw Common.propagate(ex);
          }
        }
      });
  }

  private void requestPurchaseImpl(final PendingIntent buyIntent, final String sku,
    final InAppPurchaseType type)
  {
    // Runs inside the helper activity, so the result comes back to that activity and then to the
    // callback registered below.
    OnActivityResultHelperActivity.ActivityForResultStarter starter =
      new OnActivityResultHelperActivity.ActivityForResultStarter() {
        @Override public void start(Activity activity) {
          try {
            activity.startIntentSenderForResult(buyIntent.getIntentSender(),
              REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
          } catch (IntentSender.SendIntentException ex) {
            throw Common.propagate(ex);
          }
        }
      };
    // Built from this object's hashCode, so every purchase from one instance uses the same id; the
    // helper activity receives it as the "id" extra to find this registration.
    String id = "GoogleIAP-" + hashCode();
    OnActivityResultHelperActivity.register(id, starter,
      new OnActivityResultHelperActivity.Callback() {
        @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
          // The type captured here is passed on so getReceipt can build the receipt with the type
          // that was requested.
          GoogleIAP.this.onActivityResult(requestCode, resultCode, data, type);
        }

        @Override public void onError(Throwable throwable) {
          // A failure to start the buy flow is reported like a failed purchase, with the sku but
          // no token.
          mCallbacks.onPurchaseFailed(throwable, null, sku, ResponseOrigin.PURCHASE_REQUEST);
        }
      });
    // requestPurchase calls this from its subscriber, which runs on the io scheduler since no
    // observeOn is applied.
    Common.call(mActivityGetter).startActivity(new Intent(mContext,
      OnActivityResultHelperActivity.class).putExtra("id", id));
  }

  private void setService(IInAppBillingService service)
  {
    this.mService = service;
  }

  @Override
  public void confirm(String token, String productId, InAppPurchaseType type)
  {
    mLog.trace("confirm({}, {}, {})", token, productId, type);
    // Only unmanaged in-app purchases are consumed; other types need nothing here. The consume is
    // queued on the executor set up by init.
    if (type == InAppPurchaseType.INAPPPURCHASE_UNMANAGED) {
      mConsumer.consumeAsync(token);
    }
  }

  /**
   * This must follow init, since the consumer and executor are dereferenced without null checks.
   * The database is closed on the executor, so the consumes queued or running there end first.
   */
  @Override
  public void destroy()
  {
    mLog.trace("destroy()");
    if (mServiceConn != null) {
      Common.call(mActivityGetter).unbindService(mServiceConn);
    }
    // Stops the promo stream so no further eligibility checks reach the service.
    mSubscriptions.unsubscribe();
    mExecutor.execute(new Runnable() {
      @Override public void run() {
        mConsumer.destroy();
        if (mSqlOpenHelper != null) {
          mSqlOpenHelper.close();
        }
      }
    });
    // shutdown lets the queued close task and earlier consumes finish but rejects new tasks, so
    // any consume queued after destroy throws RejectedExecutionException from execute.
    mExecutor.shutdown();
  }

  @Override
  public String getUserId()
  {
    // No user id exists for this store; the answer is always null.
    return null;
  }

  @Override
  public void init()
  {
    mLog.trace("init()");
    // A single thread runs the queued consumes and the async drain one at a time, in submission
    // order.
    mExecutor = Executors.newSingleThreadExecutor();
    mSqlOpenHelper = new AInAppPurchaseOpenHelper(Common.call(mActivityGetter));
    if (mLog.isDebugEnabled()) {
      logDatabase();
    }
    // The consumer owns this writable handle and closes it in its destroy.
    mConsumer = new ItemConsumer(mSqlOpenHelper.getWritableDatabase());

    // Must be set before bindToBillingService, which passes it to bindService.
    mServiceConn = new ServiceConnectionImpl();
    // A failed bind is only reported; nothing here retries it. On success, the rest of setup
    // happens later in onServiceConnected.
    if (!bindToBillingService()) {
      mCallbacks.onFailed(new Exception("Unable to bind to billing service"));
    }
  }

  @Override
  public boolean isSupported(StoreCapability capability)
  {
    // Any capability other than these three throws rather than returning false.
    switch (capability) {
    case SUBSCRIPTIONS:
    case RATE_THE_GAME:
    case GET_MORE_GAMES:
      return true;
    default:
      throw new UnsupportedOperationException(String.format("Unsupported capability: %s",
        capability));
    }
  }

  @Override
  public boolean isUserPromoEligible()
  {
    // Returns the cached value at once and only asks for a refresh. The new value arrives later
    // through onUserPromoEligibleUpdated, at most once a minute due to the throttle.
    mPromoEligibilityUpdatesStream.onNext(null);
    return mUserPromoEligible.get();
  }

  @Override
  public void launchGetMoreGames()
  {
    Uri uri = Uri.parse("market://search?q=pub:Glu");
    mLog.debug("launchGetMoreGames {}", uri);
    MiscUtils.openUrl(Common.call(mActivityGetter), uri);
  }

  @Override
  public void launchRateTheGame()
  {
    // Uses the app's own package name to open its store details page.
    Uri uri = Uri.parse("market://details?id=" + mContext.getPackageName());
    mLog.debug("launchRateTheGame {}", uri);
    MiscUtils.openUrl(Common.call(mActivityGetter), uri);
  }

  @Override
  public void queryOwnedItems()
  {
    mLog.trace("queryOwnedItems()");
    // Because of defer and subscribeOn, the drain runs on an io thread at subscription time, not
    // on the caller's thread. Tokens still in the unconsumed table are consumed before purchases
    // are listed.
    Observable.defer(new Func0<Observable<Object>>() {
      @Override public Observable<Object> call() {
        try {
          mConsumer.consumeAll();
        } catch (RequestFailedException ex) {
          throw Common.propagate(ex);
        }
        return Observable.just(null);
      }
    }).flatMap(new Func1<Object, Observable<IabHelper.PurchasedItem>>() {
        @Override public Observable<IabHelper.PurchasedItem> call(Object dummy) {
          IInAppBillingService service = getService();
          // Both types are queried and merged. toList then gathers all items into one callback,
          // and a failure in either query goes to onQueryOwnedItemsFailed instead.
          return Observable.merge(
            IabHelper.getPurchases(service, mPackageName, "inapp"),
            IabHelper.getPurchases(service, mPackageName, "subs"));
        }
    }).toList().subscribeOn(Schedulers.io()).subscribe(
      new Action1<List<IabHelper.PurchasedItem>>() {
        @Override public void call(List<IabHelper.PurchasedItem> purchasedItems) {
          List<Receipt> receipts = new ArrayList<>();
          List<Throwable> errors = new ArrayList<>();

          for (IabHelper.PurchasedItem item : purchasedItems) {
            // Only the coarse type is chosen here; getReceipt refines in-app items by sku
            // membership.
            InAppPurchaseType type =
              TextUtils.equals(item.type, "subs") ? InAppPurchaseType.SUBSCRIPTION :
                                                    InAppPurchaseType.INAPPPURCHASE;
            try {
              receipts.add(getReceipt(item.data, item.signature, type));
            } catch (ReceiptRejectedException | JSONException | UnsupportedOperationException ex) {
              errors.add(ex);
            }
          }

          mCallbacks.onQueryOwnedItemsSuccessful(receipts, errors);
        }
      }, new Action1<Throwable>() {
        @Override public void call(Throwable throwable) {
          mCallbacks.onQueryOwnedItemsFailed(throwable);
        }
      }
    );
  }

  @Override
  public void queryStoreItems(List<String> skus)
  {
    mLog.trace("queryStoreItems({})", skus);
    // A copy is taken, so later changes to the caller's list cannot alter the query or the list
    // reported back with the results.
    final List<String> requestedSkus = new ArrayList<>(skus);
    queryStoreItemsImpl(requestedSkus).toList().subscribe(
      new Action1<List<ItemDescription>>() {
        @Override public void call(List<ItemDescription> itemDescriptions) {
          mCallbacks.onQueryStoreItemsSuccessful(requestedSkus, itemDescriptions);
        }
      },
      new Action1<Throwable>() {
        @Override public void call(Throwable throwable) {
          mCallbacks.onQueryStoreItemsFailed(throwable);
        }
      }
    );
  }

  @Override
  public void requestPurchase(final String sku, final InAppPurchaseType type, final String devPayload)
  {
    mLog.trace("requestPurchase({}, {}, {})", sku, type, devPayload);
    // Any type other than SUBSCRIPTION is requested as "inapp".
    final String itemType = type == InAppPurchaseType.SUBSCRIPTION ? "subs" :
                                                                     "inapp";
    Observable.defer(new Func0<Observable<Object>>() {
      @Override public Observable<Object> call() {
        try {
          // A failing drain aborts the purchase, and onPurchaseFailed receives the error before
          // any buy intent is requested.
          mConsumer.consumeAll();
        } catch (RequestFailedException ex) {
          throw Common.propagate(ex);
        }
        return Observable.just(null);
      }
     }).flatMap(new Func1<Object, Observable<Bundle>>() {
      @Override public Observable<Bundle> call(Object o) {
        // Null when the sku belongs to no subscription group.
        List<String> skuGroup = mSubscriptionGroups.get(sku);
        // Subscriptions use the replace variant with the sku's group, so other members of its
        // group can be named for replacement; every other type uses a plain buy intent.
        if (type == InAppPurchaseType.SUBSCRIPTION) {
          return IabHelper.getBuyIntentToReplaceSkus2(mService, mPackageName, skuGroup, sku,
            itemType, devPayload);
        } else {
          return IabHelper.getBuyIntent(mService, mPackageName, sku, itemType, devPayload);
        }
      }
     }).flatMap(new Func1<Bundle, Observable<PendingIntent>>() {
       @Override public Observable<PendingIntent> call(Bundle response) {
         // Only response 0 yields the BUY_INTENT pending intent. Any other code becomes a
         // RequestFailedException with its description, which ends in onPurchaseFailed.
         long responseCode = IABUtils.getResponseCodeFromBundle(response);
         if (responseCode == 0) {
           return Observable.just(response.getParcelable("BUY_INTENT"));
         }
         return Observable.<PendingIntent>error(new RequestFailedException("getBuyIntent()" +
           " Failed: " + IABUtils.getResponseDesc(responseCode)));
       }
    }).subscribeOn(Schedulers.io()).subscribe(
      new Action1<PendingIntent>() {
        @Override public void call(PendingIntent pendingIntent) {
          requestPurchaseImpl(pendingIntent, sku, type);
        }
      },
      new Action1<Throwable>() {
        @Override public void call(Throwable throwable) {
          mCallbacks.onPurchaseFailed(throwable, null, sku,
            ResponseOrigin.PURCHASE_REQUEST);
        }
     }
    );
  }

  @Override
  public void validateSkus(List<String> skus)
  {
    // Only logs; no validation takes place and no callback fires.
    mLog.trace("validateSkus({})", skus);
  }

  /**
   * Tracks the connection to the billing service
   * */
  private class ServiceConnectionImpl implements ServiceConnection
  {
    private final Logger mLog = LoggerFactory.getLogger(getClass());

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      mLog.trace("onServiceConnected({}, {})", name, service);
      // The binder is stored first, so getService succeeds for the drain started below.
      IInAppBillingService newService = IInAppBillingService.Stub.asInterface(service);
      setService(newService);
      try {
        int inAppRet = newService.isBillingSupported(
          IabHelper.API_VERSION, mPackageName, "inapp");
        // The results of the support checks are only logged; onConnected still fires when billing
        // or subscriptions are unsupported.
        if (inAppRet != 0) {
          mLog.warn("Billing is not supported: {}", IABUtils.getResponseDesc(inAppRet));
        }
        int subRet = newService.isBillingSupported(IabHelper.API_VERSION, mPackageName,
          "subs");
        if (subRet != 0) {
          mLog.warn("Subscriptions are not supported: {}", IABUtils.getResponseDesc(subRet));
        }
        // The order is connected callback, then token drain, then the promo trigger.
        // consumeAllAsync may block here until an earlier drain has finished.
        mCallbacks.onConnected();
        mConsumer.consumeAllAsync();
        mInitializedStream.onNext(null);
      } catch (Exception ex) {
        // Any exception, such as a RemoteException from the support checks, skips the remaining
        // steps and is reported through onFailed.
        mCallbacks.onFailed(ex);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      mLog.trace("onServiceDisconnected({})", name);
      // Clearing the service makes later calls fail through getService until the rebind below
      // connects again; the rebind's result is not checked.
      setService(null);
      bindToBillingService();
    }
  }

  /**
   * Keeps purchase tokens in the unconsumed table until the service accepts them. Each consume
   * records the token before calling the service and deletes it only after an accepted response,
   * so a token whose consume threw stays for the next drain. The drain runs either on the executor
   * or synchronously on an io thread.
   */
  private class ItemConsumer
  {
    private static final String UNCONSUMED_TABLE = "unconsumed";
    private final Logger mLog = LoggerFactory.getLogger(getClass());
    private final SQLiteDatabase mDb;
    private final Runnable mConsumeRunnable;
    private final String[] mTokenColumn;
    /**
     * Guards mConsumeTask, the future of the latest async drain.
     */
    private final Object mTaskLock = new Object();
    private Future<?> mConsumeTask;

    public ItemConsumer(SQLiteDatabase database)
    {
      mDb = database;
      // Used by consumeAllAsync; a failed drain is only logged, and the tokens it did not finish
      // stay in the table.
      mConsumeRunnable = new Runnable() {
        @Override public void run() {
          try {
            consumePendingItems();
          } catch (RequestFailedException ex) {
            mLog.error("Failed to consume pending items", ex);
          }
        }
      };
      mTokenColumn = new String[] { "token" };
    }

    /**
     * Throws when the call fails remotely, when not connected, or on any response not handled
     * below. Responses 0, 8 and 5 only log and return, so the caller deletes the token.
     */
    private void consumeImpl(String token) throws RequestFailedException
    {
      mLog.trace("consumeImpl({})", token);
      int respCode;
      try {
        respCode = getService().consumePurchase(IabHelper.API_VERSION, mPackageName,
          token);
      } catch (RemoteException ex) {
        String message = String.format("Unable to consume %s. Remote exception %s", token,
          ex.getMessage());
        throw new RequestFailedException(message);
      } catch (IllegalStateException ex) {
        // Not connected to the service: the token stays for the drain after the reconnect.
        throw new RequestFailedException(String.format("Unable to consume %s", token), ex);
      }
      switch (respCode) {
      case 0:
        mLog.debug("Consumed {}", token);
        break;
      case 8:
        mLog.warn("Don't own {}", token);
        break;
      case 5:
        mLog.error("Developer error {}", token);
        break;
      // Code 6 is ignored for one fixed test token only; for any other token it takes the default
      // branch and throws.
      case 6:
        // Purchase was refunded
        if (token.equals("inapp:com.nordanix.plugins.InAppPurchase:android.test.refunded")) {
          mLog.debug("Error {}, ignore token {}", respCode, token);
          break;
        }
        // Falls through
      default:
        String message = String.format("Unable to consume %s. Response: %s", token,
          IABUtils.getResponseDesc(respCode));
        throw new RequestFailedException(message);
      }
    }

    /**
     * Stops at the first token that throws, leaving that token and all later ones in the table.
     * Each accepted token is deleted right away while the cursor stays open.
     */
    private void consumePendingItems() throws RequestFailedException
    {
      Cursor cursor = mDb.query(UNCONSUMED_TABLE, mTokenColumn, null, null, null, null, null);
      try {
        while (cursor.moveToNext()) {
          String token = cursor.getString(0);
          consumeImpl(token);
          deleteToken(token);
        }
      } finally {
        cursor.close();
      }
    }

    private void deleteToken(String token)
    {
      mLog.trace("deleteToken({})", token);
      // The selection argument is bound, so the token is matched exactly and every row holding it
      // is removed.
      mDb.delete(UNCONSUMED_TABLE, "token=?", new String[] { token });
    }

    private boolean hasUnconsumedTokens()
    {
      // The limit of 1 makes this a pure existence check.
      Cursor cursor = mDb.query(UNCONSUMED_TABLE, mTokenColumn, null, null, null, null, null, "1");
      try {
        return cursor.moveToFirst();
      } finally {
        cursor.close();
      }
    }

    /**
     * This blocks the caller until the async drain ends, so a synchronous drain never overlaps it.
     * A failed task is cleared too, so its failure is thrown once.
     */
    private void waitForPendingTask() throws ExecutionException, InterruptedException
    {
      synchronized (mTaskLock) {
        if (mConsumeTask != null) {
          try {
            mConsumeTask.get();
          } finally {
            mConsumeTask = null;
          }
        }
      }
    }

    public void consume(String token) throws RequestFailedException
    {
      ContentValues values = new ContentValues();
      values.put("token", token);

      // CONFLICT_IGNORE skips the insert when it would break a table constraint instead of
      // throwing, so recording a token already stored does not fail.
      mDb.insertWithOnConflict(UNCONSUMED_TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
      consumeImpl(token);
      deleteToken(token);
    }

    public void consumeAll() throws RequestFailedException
    {
      try {
        // Interruption or a failure of the earlier task becomes a RequestFailedException, and the
        // synchronous drain then does not run.
        waitForPendingTask();
      } catch (ExecutionException | InterruptedException ex) {
        throw new RequestFailedException(ex);
      }
      // Runs on the calling thread, not on the executor.
      consumePendingItems();
    }

    public void consumeAllAsync()
    {
      try {
        // The failure of an earlier task is only logged, so a new drain can still be scheduled.
        waitForPendingTask();
      } catch (Exception ex) {
        mLog.error("Failed to consume items", ex);
      }
      // A drain is submitted only when at least one token is stored; otherwise mConsumeTask stays
      // null.
      if (hasUnconsumedTokens()) {
        synchronized (mTaskLock) {
          mConsumeTask = mExecutor.submit(mConsumeRunnable);
        }
      }
    }

    public void consumeAsync(final String token)
    {
      // execute is used, so no future is kept. The single executor thread still orders this
      // consume after any drain submitted earlier.
      mExecutor.execute(new Runnable() {
        @Override public void run() {
          try {
            consume(token);
          } catch (RequestFailedException ex) {
            String message = String.format("Failed to consume %s", token);
            mLog.error(message, ex);
          }
        }
      });
    }

    public void destroy()
    {
      // Closes the writable handle from init; destroy queues this on the executor behind pending
      // consumes.
      mDb.close();
    }
  }
}

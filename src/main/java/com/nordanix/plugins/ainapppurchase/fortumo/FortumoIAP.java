/*
 * Implements in-app purchasing through the Fortumo SDK as a Guava idle service. init() starts the
 * service, and startUp publishes the static weak instance, queues statuses persisted earlier and
 * enables payment broadcasts; shutDown undoes each of these. Purchase results arrive from
 * onActivityResult or from broadcasts through onBroadcastedPurchaseResult, and both paths feed
 * mPurchaseStatusQueue. processPurchaseStatusQueue drains that queue only after requestPurchase or
 * queryOwnedItems has enabled processing and while no purchase holds the semaphore, collapsing
 * statuses to one per token before calling the callbacks. queryOwnedItems reads each managed
 * item's purchase history on a thread pool, and confirm deletes a persisted status by token.
 */
package com.nordanix.plugins.ainapppurchase.fortumo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.fortumo.android.Fortumo;
import com.fortumo.android.PaymentRequest;
import com.fortumo.android.PaymentRequestBuilder;
import com.fortumo.android.PaymentResponse;
import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.google.common.util.concurrent.AbstractIdleService;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.Service;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * In-app purchase implementation backed by Fortumo payments.
 * Billing statuses used here: 1 = pending, 2 = billed, 3 = failed.
 */
public class FortumoIAP
extends AbstractIdleService
implements AInAppPurchase
{
    /**
     * Matches the payment activity's result in onActivityResult; results with any other request
     * code are ignored there.
     */
    private static final int REQUEST_CODE = 0x1803;
    /**
     * Timeout in milliseconds passed to each Fortumo.getPurchaseHistory call in queryOwnedItems.
     */
    private static final int GET_PURCHASE_HISTORY_TIMEOUT_MS = 5000; 
    /** Limits concurrency when doing queryOwnedItems() */
    private static final int MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT = 5;
    /**
     * Lets the static broadcast path reach the running instance without keeping it alive. It is
     * set in startUp, cleared in shutDown, and read or written only under the FortumoIAP.class
     * lock.
     */
    private static WeakReference<FortumoIAP> sInstance;
    
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;
    private final Callbacks mCallbacks;
    /**
     * Keyed by SKU, and used both for SKU lookups and, by linear scan, for service-ID lookups in
     * findItemByServiceId.
     */
    private final Map<String, FortumoItemInfo> mItemInfoMap;
    private final boolean mDebug;
    /**
     * Not final because shutDown nulls it after calling shutdownNow.
     */
    private ListeningExecutorService mQueryOwnedItemsExecutor;
    /**
     * Holds the single purchase permit from requestPurchase until onActivityResult receives
     * REQUEST_CODE. While it is held, processPurchaseStatusQueue does nothing.
     */
    private final Semaphore mPurchasingSemaphore;
    private final FortumoPersistenceManager mPersistenceManager;
    /**
     * A concurrent queue, because broadcasts, activity results and startUp can add to it from
     * different threads.
     */
    private final Queue<PurchaseStatus> mPurchaseStatusQueue;
    /**
     * Starts false, so statuses queued in startUp wait until requestPurchase or queryOwnedItems
     * first sets it. Nothing here sets it back to false.
     */
    private boolean mCanProcessPurchaseStatusQueue;
    
    /**
     * If {@code debug} is set to {@code true}, Fortumo SDK logging is enabled.
     */
    public FortumoIAP(
            AInAppPurchasePlatformEnvironment platformEnvironment, 
            Callbacks callbacks, 
            List<FortumoItemInfo> itemInfoList,
            boolean debug)
    {
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(callbacks != null, "callbacks == null");
        Common.require(itemInfoList != null, "itemInfoList == null");
        
        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mItemInfoMap = new HashMap<String, FortumoItemInfo>();
        
        for (FortumoItemInfo item : itemInfoList)
        {
            // With duplicate SKUs in the list, the later entry replaces the earlier one.
            mItemInfoMap.put(item.getSku(), item);
        }        
        
        mDebug = debug;
        
        mQueryOwnedItemsExecutor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(MAX_CONCURRENT_QUERY_OWNED_ITEMS_REQUEST_COUNT));
        
        // Only one purchase can be ongoing at a time
        mPurchasingSemaphore = new Semaphore(1);
        // Bound to the activity that is current at construction time; shutDown destroys it.
        mPersistenceManager = FortumoPersistenceManager.getInstance(mPlatformEnvironment.getCurrentActivity());
        
        mPurchaseStatusQueue = new ConcurrentLinkedQueue<PurchaseStatus>();
    }
    
    /**
     * Persists a broadcasted purchase status and hands it to the running instance, if any.
     */
    static void onBroadcastedPurchaseResult(Context context, PurchaseStatus purchaseStatus)
    {
        // Uses a separate manager for the given context, destroyed in the finally block even when
        // insert throws.
        FortumoPersistenceManager persistenceManager = FortumoPersistenceManager.getInstance(context);
        
        try
        {
            // Stored whether or not an instance is running, so a later startUp picks the status up
            // through select().
            persistenceManager.insert(purchaseStatus);
        } finally {
            persistenceManager.destroy();
        }
        
        FortumoIAP instance = null;
        
        synchronized(FortumoIAP.class)
        {
            if (sInstance != null)
            {
                instance = sInstance.get();
            }
        }
        
        if (instance != null)
        {
            // addToPurchaseStatusQueue drops the status if the instance is not running; the
            // persisted copy still remains.
            instance.addToPurchaseStatusQueue(purchaseStatus);
        }
    }
    
    private static boolean isSupported(PurchaseStatus purchaseStatus)
    {
        // Statuses other than 1, 2 or 3 are skipped in the first pass of sortPurchaseStatuses.
        return isBilledOrFailed(purchaseStatus) || isPending(purchaseStatus);
    }
    
    private static boolean isPending(PurchaseStatus purchaseStatus)
    {
        return purchaseStatus.getBillingStatus() == 1;
    }
    
    private static boolean isBilledOrFailed(PurchaseStatus purchaseStatus)
    {
        int billingStatus = purchaseStatus.getBillingStatus();
        return (billingStatus == 2) || (billingStatus == 3);
    }
    
    /**
     * Picks the status kept for one token. For example, old pending (1) and new billed (2) gives
     * billed; old billed and new failed (3) keeps billed; old pending and new pending keeps the
     * old one.
     */
    private static PurchaseStatus updateStatus(PurchaseStatus oldStatus, PurchaseStatus newStatus)
    {
        if (oldStatus == null)
        {
            return newStatus;
        }
        
        // A billed/failed status is never overwritten; a pending one only by billed/failed
        if (isBilledOrFailed(oldStatus) || (isBilledOrFailed(newStatus) == false))
        {
            return oldStatus;
        } else {
            return newStatus;
        }
    }
    
    /**
     * Collapses statuses to one per token. Purchase-request statuses are merged first; server
     * notifications can then only upgrade a token to billed or failed, or add a token not yet
     * seen. Server pending statuses and statuses of any other origin are dropped. Example: token A
     * with request pending and server billed yields A billed, and token B with only server pending
     * is dropped.
     */
    private static List<PurchaseStatus> sortPurchaseStatuses(List<PurchaseStatus> purchaseStatuses)
    {
        Map<String, PurchaseStatus> token2PurchaseStatusMap = new LinkedHashMap<String, PurchaseStatus>();

        // Pass 1 - pending/billed/failed from purchase requests
        for (PurchaseStatus purchaseStatus : purchaseStatuses)
        {
            if (purchaseStatus.getResponseOrigin() == ResponseOrigin.PURCHASE_REQUEST)
            {
                if (isSupported(purchaseStatus))
                {
                    String token = purchaseStatus.getToken();
                    PurchaseStatus oldStatus = token2PurchaseStatusMap.get(token);
                    PurchaseStatus newStatus = updateStatus(oldStatus, purchaseStatus);
                    token2PurchaseStatusMap.put(token, newStatus);
                }
            }
        }
        
        // Pass 2 - billed/failed from server notifications
        for (PurchaseStatus purchaseStatus : purchaseStatuses)
        {
            if (purchaseStatus.getResponseOrigin() == ResponseOrigin.SERVER_NOTIFICATION)
            {
                if (isBilledOrFailed(purchaseStatus))
                {
                    String token = purchaseStatus.getToken();
                    PurchaseStatus oldStatus = token2PurchaseStatusMap.get(token);
                    PurchaseStatus newStatus = updateStatus(oldStatus, purchaseStatus);
                    token2PurchaseStatusMap.put(token, newStatus);
                }
            }
        }
        
        List<PurchaseStatus> ret = new ArrayList<PurchaseStatus>();
        // In order of first appearance of each token
        ret.addAll(token2PurchaseStatusMap.values());
        
        return ret;
    }
    
    // BEGIN AInAppPurchase
    
    @Override
    public void validateSkus(List<String> skus)
    {
        // Fails on the first null entry, naming its index, but collects every unknown SKU before
        // throwing. For example, ["a", "x", "y"] with only "a" configured throws "Unknown SKUs: x,
        // y".
        assertRunning();
        
        Common.require(skus != null, "skus == null");
        
        List<String> unknownSkus = new ArrayList<String>();
        int i = 0;
        
        for (String sku : skus)
        {
            Common.require(sku != null, String.format("skus[%d] == null", i));
            ++i;
            
            if (mItemInfoMap.containsKey(sku) == false)
            {
                unknownSkus.add(sku);
            }
        }
        
        if (unknownSkus.isEmpty() != true)
            {
            String unknownSkusString = TextUtils.join(", ", unknownSkus);
            throw new IllegalStateException("Unknown SKUs: " + unknownSkusString);
        }
    }

    @Override
    public boolean isSupported(StoreCapability storeCapability)
    {
        boolean ret;
        
        // Capabilities not listed here throw instead of returning false.
        switch (storeCapability)
        {
        case USER_CAN_CHOOSE_AMOUNT:
            ret = true;
            break;
            
        case QUERY_STORE_ITEMS:
            ret = false;
            break;
            
        case SUBSCRIPTIONS:
            ret = false;
            break;

        default:
            throw new UnsupportedOperationException(String.format("Unsupported capability: %s", storeCapability));
        }
        
        return ret;
    }

    @Override
    public String getUserId()
    {
        return null;
    }

    @Override
    public void init()
    {
        // Only a NEW service can start. start() runs startUp asynchronously, and onConnected or
        // onFailed is called when startup succeeds or throws.
        if (state() != State.NEW)
        {
            throw new IllegalStateException("Can initialize only once");
        }
        
        ListenableFuture<State> startUpFuture = start();
        
        Futures.addCallback(
                startUpFuture, 
                new FutureCallback<Service.State>() {
                    @Override
                    public void onSuccess(Service.State state) {
                        mCallbacks.onConnected();
                    }
                    
                    @Override
                    public void onFailure(Throwable t) {
                        mCallbacks.onFailed(t);
                    }
                });
    }

    @Override
    public void destroy()
    {
        // stop() will call shutDown()
        stop();
    }

    @Override
    public void queryStoreItems(List<String> skus)
    {
        assertRunning();
        
        // Reported through the callback rather than thrown, unlike the subscription case in
        // requestPurchase.
        UnsupportedOperationException unsupportedOperationException = new UnsupportedOperationException("queryStoreItems() is not supported");
        mCallbacks.onQueryStoreItemsFailed(unsupportedOperationException);
    }

    @Override
    public void requestPurchase(
            String sku,
            InAppPurchaseType billingProductType,
            String developerPayload)
    {
        assertRunning();
        
        Common.require(sku != null, "sku == null");
        
        if (billingProductType == InAppPurchaseType.SUBSCRIPTION)
        {
            String message = "Subscriptions are not supported";
            throw new UnsupportedOperationException(message);
        }
        
        final FortumoItemInfo serviceInfo = mItemInfoMap.get(sku);
        
        if (serviceInfo == null)
        {
            throw new IllegalStateException(String.format("Unknown SKU '%s'", sku));
        }
        
        // A non-blocking acquire: a second request fails through the callback at once instead of
        // waiting for the first to finish.
        if (mPurchasingSemaphore.tryAcquire() == false)
        {
            // Another purchase is still ongoing
            mCallbacks.onPurchaseFailed(new IllegalStateException("There can be only one ongoing requestPurchase() at a time"), null, sku, ResponseOrigin.PURCHASE_REQUEST);
        } else {
            try
            {
                // Enables queue processing. While this purchase holds the permit, queued statuses
                // still wait until onActivityResult releases it.
                mCanProcessPurchaseStatusQueue = true;
                
                Context context = mPlatformEnvironment.getCurrentActivity();
                
                PaymentRequestBuilder paymentRequestBuilder = new PaymentRequestBuilder();
                paymentRequestBuilder.setService(serviceInfo.getServiceId(), serviceInfo.getInApplicationSecret());
                
                if (serviceInfo.getDisplayString() != null)
                {
                    paymentRequestBuilder.setDisplayString(serviceInfo.getDisplayString());
                }
                
                // Only managed items are sent as non-consumable; every other type is consumable.
                paymentRequestBuilder.setConsumable(serviceInfo.getType() != InAppPurchaseType.INAPPPURCHASE_MANAGED);
                
                if (serviceInfo.getProductName() != null)
                {
                    paymentRequestBuilder.setProductName(serviceInfo.getProductName());
                }
                
                // An icon ID of 0 means no icon is set.
                if (serviceInfo.getIconId() != 0)
                {
                    paymentRequestBuilder.setIcon(serviceInfo.getIconId());
                }
                
                PaymentRequest request = paymentRequestBuilder.build();
                // The permit stays held until onActivityResult is called with REQUEST_CODE.
                mPlatformEnvironment.getCurrentActivity().startActivityForResult(
                        request.toIntent(context), 
                        REQUEST_CODE);
            } catch (RuntimeException ex)
            {
                // Releasing here keeps a failed launch from blocking every later purchase, since
                // onActivityResult would never run for it.
                mPurchasingSemaphore.release();
                throw ex;
            } catch (Error er)
            {
                mPurchasingSemaphore.release();
                throw er;
            }
        }
    }
    
    @Override
    public void confirm(String token, String sku, InAppPurchaseType billingProductType)
    {
        assertRunning();
        
        // Remove from persistent store
        mPersistenceManager.delete(token);
    }
    
    @Override
    public void queryOwnedItems()
    {
        assertRunning();
        
        // Processes queued statuses, including those loaded from storage in startUp, unless a
        // purchase currently holds the permit.
        mCanProcessPurchaseStatusQueue = true;
        processPurchaseStatusQueue();

        // Only managed items are checked, so consumables are never reported as owned here.
        List<FortumoItemInfo> managedItems = new ArrayList<FortumoItemInfo>();
        
        for (FortumoItemInfo itemInfo : mItemInfoMap.values())
        {
            if (itemInfo.getType() == InAppPurchaseType.INAPPPURCHASE_MANAGED)
            {                
                managedItems.add(itemInfo);
            }
        }
      
        // With no managed items, success is reported at once on the calling thread with empty
        // lists.
        if (managedItems.isEmpty())
        {
            // nothing to do
            List<Receipt> ownedItems = new ArrayList<Receipt>();            
            List<Throwable> errors = new ArrayList<Throwable>();                    
            mCallbacks.onQueryOwnedItemsSuccessful(ownedItems, errors);
            return;
        }
        
        // Written from executor callback threads through a synchronized list; read when the combined
        // future completes.
        final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());
        final List<ListenableFuture<Receipt>> futureResponses = new ArrayList<ListenableFuture<Receipt>>();
        final AtomicInteger requestCount = new AtomicInteger();
        final int managedItemsCount = managedItems.size();
        
        for (final FortumoItemInfo itemInfo : managedItems)
        {
            // Each managed item's history is read as a separate task, at most five at once because
            // of the fixed pool size.
            ListenableFuture<Receipt> futureResponse = mQueryOwnedItemsExecutor.submit(new Callable<Receipt>() {
                @Override
                public Receipt call()
                {
                    Receipt ret = null;
                    Context context = mPlatformEnvironment.getCurrentActivity();
                    
                    synchronized (requestCount)
                    {                
                        // <count>/<total>
                        mLog.debug("getPurchaseHistory({}) [{}/{}]", itemInfo.getSku(), requestCount.incrementAndGet(), managedItemsCount);
                    }
                    
                    List<PaymentResponse> paymentResponses = Fortumo.getPurchaseHistory(
                            context, 
                            itemInfo.getServiceId(), 
                            itemInfo.getInApplicationSecret(), 
                            GET_PURCHASE_HISTORY_TIMEOUT_MS);
                    
                    for (PaymentResponse paymentResponse : paymentResponses)
                    {
                        PurchaseStatus purchaseStatus = PurchaseStatus.from(paymentResponse);
                        
                        if (mLog.isDebugEnabled())
                        {
                            mLog.debug("{}", purchaseStatus.toString());
                        }
                        
                        // A response for another service ID is logged and skipped instead of being
                        // counted as owned.
                        if (itemInfo.getServiceId().equals(paymentResponse.getServiceId()) == false)
                        {
                            mLog.error("getPurchaseHistory({}) Requested service ID '{}', got service ID '{}'", 
                                    itemInfo.getSku(), 
                                    itemInfo.getServiceId(), 
                                    paymentResponse.getServiceId());
                        } else {
                            // Billed
                            if (paymentResponse.getBillingStatus() == 2)
                            {
                                // The first billed response wins, and the rest of the history is
                                // not examined.
                                ret = purchaseStatus.asReceipt(itemInfo.getSku(), itemInfo.getType());
                                break;
                            }
                        }
                    }
                    
                    // Null means not owned, and the combined callback filters it out.
                    if (ret == null)
                    {
                        mLog.debug("getPurchaseHistory({}) - don't own", itemInfo.getSku());                        
                    }
                    
                    return ret;
                }
            });
            
            futureResponses.add(futureResponse);
            
            Futures.addCallback(futureResponse, new FutureCallback<Receipt>() {
                @Override
                public void onSuccess(Receipt result)
                {
                    // Do nothing
                }

                @Override
                public void onFailure(Throwable t)
                {
                    // Per-item failures are collected here, so one failing history request does
                    // not fail the whole query.
                    errors.add(t);
                }
            });
        }
        
        // successfulAsList yields null both for failed tasks and for items not owned; both are
        // filtered out, and the failures are reported through errors.
        Futures.addCallback(Futures.successfulAsList(futureResponses), new FutureCallback<List<Receipt>>() {
            @Override
            public void onSuccess(List<Receipt> result)
            {
                List<Receipt> ownedItems = new ArrayList<Receipt>();
                
                for (Receipt ownedItem : result)
                {
                    if (ownedItem != null)
                    {
                        ownedItems.add(ownedItem);
                    }
                }
                
                mCallbacks.onQueryOwnedItemsSuccessful(ownedItems, errors);                
            }

            @Override
            public void onFailure(Throwable t)
            {
                // Not expected, since successfulAsList() does not fail on individual failures
                mCallbacks.onQueryStoreItemsFailed(t);
            }
        });
    }
    
    @SuppressWarnings("incomplete-switch")
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        String sku = null;
        
        // Results with other request codes are ignored, and the permit is not touched.
        if (requestCode == REQUEST_CODE)
        {
            // Released before any status is queued, so the availablePermits check in
            // processPurchaseStatusQueue lets this result through at once.
            mPurchasingSemaphore.release();
            
            // Without result data there is no token or SKU to report.
            if (data == null)
            {
                mCallbacks.onPurchaseFailed(
                        new RequestFailedException("No data"), 
                        null, 
                        null,
                        ResponseOrigin.PURCHASE_REQUEST);
            } else {         
                PaymentResponse paymentResponse = new PaymentResponse(data);
                PurchaseStatus purchaseStatus = PurchaseStatus.from(paymentResponse);
                mLog.debug("PurchaseStatus: {}", purchaseStatus);

                // Result codes other than OK and CANCELED parse and log the status but report
                // nothing.
                switch (resultCode)
                {
                case Activity.RESULT_OK:
                {
                    // Persist billed purchases first
                    if (purchaseStatus.getBillingStatus() == 2)
                    {
                        // Persisting first means a billed status that is not reported, for example
                        // because the service is not running, is still loaded by the next startUp.
                        mPersistenceManager.insert(purchaseStatus);
                    }
                    
                    // Pending and failed statuses are queued too, but not persisted here.
                    addToPurchaseStatusQueue(purchaseStatus);
                }
                    break;
                    
                case Activity.RESULT_CANCELED:
                {
                    // The SKU comes from the result's service ID; if no configured item matches,
                    // the cancellation is reported with a null SKU.
                    FortumoItemInfo itemInfo = findItemByServiceId(purchaseStatus.getServiceId());
                    
                    if (itemInfo != null)
                    {
                        sku = itemInfo.getSku();
                    }

                    mCallbacks.onPurchaseCancelled(sku);
                }
                    break;
                }
            }
        }
    }
    
    // END AInAppPurchase
    
    public XLogger getXLogger()
    {
        return mLog;
    }
    
    // BEGIN AbstractIdleService
    
    @Override
    protected synchronized void startUp()
    {
        Context context = mPlatformEnvironment.getCurrentActivity();
        
        boolean billingSupported = true;
        
        if (billingSupported)
        {
            Fortumo.setLoggingEnabled(mDebug);

            synchronized (FortumoIAP.class)
            {
                // Written under the class lock that onBroadcastedPurchaseResult reads under.
                sInstance = new WeakReference<FortumoIAP>(this);
            }
            
            // Queue purchase statuses persisted earlier
            for (PurchaseStatus purchaseStatus : mPersistenceManager.select())
            {
                // These are held until processing is enabled by requestPurchase or
                // queryOwnedItems.
                mPurchaseStatusQueue.add(purchaseStatus);
            }
            
            // Receive payment broadcasts guarded by our permission
            Fortumo.enablePaymentBroadcast(context, "com.nordanix.plugins.ainapppurchase.PAYMENT_BROADCAST_PERMISSION");
        }
    }

    @Override
    protected synchronized void shutDown()
    {
        // Undoes startUp in turn: broadcasts off, instance cleared, persistence closed, then query
        // tasks interrupted.
        Fortumo.disablePaymentBroadcast(mPlatformEnvironment.getCurrentActivity());
        
        synchronized (FortumoIAP.class)
        {
            sInstance = null;
        }
        
        mPersistenceManager.destroy();
        
        ListeningExecutorService executor = mQueryOwnedItemsExecutor; 
        mQueryOwnedItemsExecutor = null;       
        
        if (executor != null)
        {
            // shutdownNow interrupts any history query still running and discards queued ones.
            executor.shutdownNow();
        }
    }
    
    // END AbstractIdleService
    
    private synchronized void addToPurchaseStatusQueue(PurchaseStatus purchaseStatus)
    {
        // Statuses arriving while the service is not running are dropped. Only statuses that were
        // persisted beforehand survive this.
        if (isRunning())
        {
            mPurchaseStatusQueue.add(purchaseStatus);
            processPurchaseStatusQueue();               
        }
    }
    
    private FortumoItemInfo findItemByServiceId(String serviceId)
    {
        FortumoItemInfo ret = null;
        
        if (serviceId != null)
        {
            for (FortumoItemInfo itemInfo : mItemInfoMap.values())
            {
                if (serviceId.equals(itemInfo.getServiceId()))
                {
                    ret = itemInfo;
                    break;
                }
            }
        }
        
        return ret; 
    }
    
    private void assertRunning()
    {
        if (isRunning() != true)
        {
            throw new IllegalStateException("Not running");
        }
    }
    
    /**
     * Reports queued purchase statuses to the callbacks, unless processing is not yet enabled
     * or a purchase is ongoing.
     */
    private synchronized void processPurchaseStatusQueue()
    {
        // Leaves the queue untouched until processing is enabled and while a purchase holds the
        // permit; the next call after these clear picks everything up.
        if ((mCanProcessPurchaseStatusQueue == false) || (mPurchasingSemaphore.availablePermits() == 0))
        {
            return;
        }

        List<PurchaseStatus> purchaseStatusList = new ArrayList<PurchaseStatus>();
        
        // Takes everything queued so far, so statuses added during reporting wait for the next
        // call.
        for (;;)
        {
            PurchaseStatus purchaseStatus = mPurchaseStatusQueue.poll();
            
            if (purchaseStatus != null)
            {
                purchaseStatusList.add(purchaseStatus);
            } else {
                break;
            }
        }
        
        if (purchaseStatusList.isEmpty() == false)
        {
            mLog.debug("processPurchaseStatusQueue: {}", purchaseStatusList);
            purchaseStatusList = sortPurchaseStatuses(purchaseStatusList);
            mLog.debug("processPurchaseStatusQueue: sorted - {}", purchaseStatusList);
            
            for (PurchaseStatus purchaseStatus : purchaseStatusList)
            {
                String sku = null;
                InAppPurchaseType inAppPurchaseType = InAppPurchaseType.UNKNOWN;
                // An unknown service ID gives a null SKU and the UNKNOWN type, but the status is
                // still reported.
                FortumoItemInfo itemInfo = findItemByServiceId(purchaseStatus.getServiceId());
                
                if (itemInfo != null)
                {
                    sku = itemInfo.getSku();
                    inAppPurchaseType = itemInfo.getType();
                }

                switch (purchaseStatus.getBillingStatus())
                {
                case 2: // billed
                {
                    Receipt ownedItem = purchaseStatus.asReceipt(sku, inAppPurchaseType);
                    mCallbacks.onPurchaseSuccessful(ownedItem, purchaseStatus.getResponseOrigin());
                }
                    break;

                case 3: // failed
                    mCallbacks.onPurchaseFailed(new RequestFailedException("Failed"), purchaseStatus.getToken(), sku, purchaseStatus.getResponseOrigin());
                    break;

                case 1: // pending
                    mCallbacks.onPurchasePending(purchaseStatus.getToken(), sku, purchaseStatus.getResponseOrigin());
                    break;

                // sortPurchaseStatuses keeps only statuses 1, 2 and 3, so this branch is not
                // reached from that list.
                default:                                                            
                    throw new AssertionError(String.format("Unexpected status %d", purchaseStatus.getBillingStatus()));
                }
            }
        }
    }
}

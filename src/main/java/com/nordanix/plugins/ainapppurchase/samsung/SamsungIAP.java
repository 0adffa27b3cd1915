/*
 * Connects the plugin's generic purchase interface to the Samsung IAP helper. Requests go out
 * through SamsungIapHelper, and the helper's results come back to this same object through its
 * listener methods, which turn them into calls on Callbacks. SKUs map to store item IDs in both
 * directions through the item list given at construction. init() must run before any request,
 * since it creates the helper. A purchase or store query holds a one-permit semaphore from its
 * start until its callback, and keeps the pending SKU or SKU set in a field for that callback to
 * read.
 */
package com.nordanix.plugins.ainapppurchase.samsung;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.AInAppPurchasePlatformEnvironment;
import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.StoreCapability;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnGetInboxListener;
import com.sec.android.iap.lib.listener.OnGetItemListener;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.InboxVo;
import com.sec.android.iap.lib.vo.ItemVo;
import com.sec.android.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SamsungIAP implements
		AInAppPurchase, OnPaymentListener, OnGetItemListener, OnGetInboxListener {
	private static final XLogger sLog = XLoggerFactory.getXLogger(SamsungIAP.class);

	private final AInAppPurchasePlatformEnvironment mPlatformEnvironment;
	private final Callbacks mCallbacks;

	private final String mIapGroupId;
	private final SamsungIapMode mIapMode;

	/**
	 * Both maps are filled from the same list; if two entries share a SKU or an item ID, the later
	 * one replaces the earlier in that map, so the two maps can then disagree.
	 */
	private final Map<String, SamsungItemInfo> mItemInfoMap;
	private final Map<String, SamsungItemInfo> mIdToItemMap;

	/**
	 * One permit each: a second request of the same kind is refused while the first awaits its
	 * callback, rather than queued.
	 */
	private final Semaphore mRequestPurchaseSemaphore;
	private final Semaphore mQueryStoreItemsSemaphore;

	private SamsungIapHelper mIapHelper;
	/**
	 * Set by requestPurchase, then read and cleared by onPayment, which checks the store's result
	 * against it; the held purchase permit keeps another request from overwriting it meanwhile.
	 */
	private String mPurchasingSku;
	private Collection<String> mQueryStoreItemsSkus;

	public SamsungIAP(AInAppPurchasePlatformEnvironment platformEnvironment,
			Callbacks callbacks, String iapGroupId,
			List<SamsungItemInfo> itemInfoList, SamsungIapMode iapMode) {
		sLog.entry(platformEnvironment, callbacks, iapGroupId, itemInfoList, iapMode);
		Common.require(platformEnvironment != null, "platformEnvironment == null");
		Common.require(callbacks != null, "callbacks == null");
		Common.require(itemInfoList != null, "itemInfoList == null");

		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
		mIapGroupId = iapGroupId;
		mIapMode = iapMode;

		// Lookup maps by SKU and by item ID.
		mItemInfoMap = new HashMap<String, SamsungItemInfo>();
		mIdToItemMap = new HashMap<String, SamsungItemInfo>();
		for (SamsungItemInfo item : itemInfoList) {
			mItemInfoMap.put(item.getSku(), item);
			mIdToItemMap.put(item.getItemId(), item);
		}

		mRequestPurchaseSemaphore = new Semaphore(1);
		mQueryStoreItemsSemaphore = new Semaphore(1);
	}

	@Override
	public void init() {
		// The helper is bound to whatever activity is current at this moment, and onConnected is
		// reported right away without waiting on the store.
		mIapHelper = SamsungIapHelper.getInstance(
				mPlatformEnvironment.getCurrentActivity(),
				mIapMode.toInt());
		mCallbacks.onConnected();
	}

	public XLogger getXLogger() {
		return sLog;
	}

	@Override
	public void validateSkus(List<String> skus) {
		Common.require(skus != null, "skus == null");

		// Collects every unknown SKU before throwing, so one message names them all, for example
		// "Unknown SKUs: a, b".
		List<String> missing = new ArrayList<String>();
		for (String sku : skus) {
			if (!mItemInfoMap.containsKey(sku)) {
				missing.add(sku);
			}
		}
		if (!missing.isEmpty()) {
			String missingString = TextUtils.join(", ", missing);
			throw new IllegalStateException("Unknown SKUs: " + missingString);
		}
	}

	@Override
	public boolean isSupported(StoreCapability capability) {
		// Enum constants not listed here fall out of the switch and reach the exception below.
		switch (capability) {
		case QUERY_STORE_ITEMS:
			return true;
		case USER_CAN_CHOOSE_AMOUNT:
		case SUBSCRIPTIONS:
			return false;
		}

		String message = String.format("Unsupported capability: %s", capability);
		throw new UnsupportedOperationException(message);
	}

	@Override
	public String getUserId() {
		return null;
	}

	@Override
	public void destroy() {
		mIapHelper.removeAllListener();
		mIapHelper.dispose();
	}

	@Override
	public void queryStoreItems(List<String> skus) {
		// tryAcquire does not block, so a concurrent call is reported as failed through the
		// callback instead of waiting.
		if (!mQueryStoreItemsSemaphore.tryAcquire()) {
			Exception e = new IllegalStateException(
					"There can be only one ongoing queryStoreItems() at a time");
			mCallbacks.onQueryStoreItemsFailed(e);
			return;
		}

		try {
			Common.require(skus != null, "skus == null");

			// Copied into a set so duplicates collapse and onGetItem can filter by membership.
			mQueryStoreItemsSkus = new HashSet<String>(skus);
			mIapHelper.getItemList(mIapGroupId, 1, 1000, "10", mIapMode.toInt(),
					this);
		} catch (Exception e) {
			// The permit is normally released in onGetItem; when starting the request throws, it
			// is released here so later queries are not locked out.
			mQueryStoreItemsSemaphore.release();
			mCallbacks.onQueryStoreItemsFailed(e);
		}
	}

	@Override
	public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload) {
		if (!mRequestPurchaseSemaphore.tryAcquire()) {
			Exception e = new IllegalStateException(
					"There can be only one ongoing requestPurchase() at a time");
			mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
			return;
		}

		try {
			// Stored before startPayment so it is in place for onPayment; getItemId throws for an
			// unknown SKU, which the catch reports as a failed purchase.
			mPurchasingSku = sku;
			mIapHelper.startPayment(mIapGroupId, getItemId(sku), true, this);
		} catch (Exception e) {
			mRequestPurchaseSemaphore.release();
			mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
		}
	}

	@Override
	public void confirm(String token, String sku, InAppPurchaseType type) {
		// Nothing to do.
	}

	@Override
	public void queryOwnedItems() {
		// The exception is thrown and caught so the failure reaches the caller only through
		// onQueryOwnedItemsFailed.
		try {
			throw new UnsupportedOperationException("Not implemented");
		} catch (Exception e) {
			mCallbacks.onQueryOwnedItemsFailed(e);
		}
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode, int resultCode,
			Intent data) {
		// Nothing to do.
	}

	@Override
	public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
		// The pending SKU is read and cleared first, so it is gone however the rest of this method
		// ends.
		String sku = mPurchasingSku;
		mPurchasingSku = null;
		try {
			Common.require(errorVo != null, "errorVo == null");
			Common.require(errorVo.getErrorCode() != 0 || purchaseVo != null,
					"purchaseVo can't be null if IAP is successful");

			// Code 0 is handled as success and 1 as a user cancel; any other code becomes a
			// failure carrying the error string, code and extra string.
			switch (errorVo.getErrorCode()) {
			case 0: {
				SamsungItemInfo itemInfo = findItemById(purchaseVo.getItemId());
				String purchaseSku = itemInfo.getSku();
				// The purchased item ID is mapped back to a SKU and compared with the requested
				// one; asking for "gold" and getting an item ID registered as "silver" fails with
				// "Expected sku 'gold', got 'silver'". An unregistered item ID makes findItemById
				// throw instead.
				if (!TextUtils.equals(sku, purchaseSku)) {
					String message = String.format(
							"Expected sku '%s', got '%s'", sku, purchaseSku);
					throw new IllegalStateException(message);
				}

				Receipt receipt = new Receipt();
				receipt.setToken(purchaseVo.getPurchaseId());
				receipt.setSku(purchaseSku);
				receipt.setData(purchaseVo.getJsonString());
				// Each receipt counts a single unit.
				receipt.setAmount(1);
				receipt.setType(itemInfo.getType());
				mCallbacks.onPurchaseSuccessful(receipt,
						ResponseOrigin.PURCHASE_REQUEST);
				}
				break;

			case 1:
				mCallbacks.onPurchaseCancelled(sku);
				break;

			default:
				String message = String.format(Locale.ENGLISH,
						"%s, code=%d, extra='%s'", errorVo.getErrorString(),
						errorVo.getErrorCode(), errorVo.getExtraString());
				Exception e = new Exception(message);
				mCallbacks.onPurchaseFailed(e, null, sku,
						ResponseOrigin.PURCHASE_REQUEST);
				break;
			}
		} catch (Exception e) {
			// Exceptions from the success branch, such as the SKU mismatch, also end here as
			// onPurchaseFailed.
			mCallbacks.onPurchaseFailed(e, null, sku, ResponseOrigin.PURCHASE_REQUEST);
		} finally {
			// Released on every path so the next requestPurchase can proceed.
			mRequestPurchaseSemaphore.release();
		}
	}

	@Override
	public void onGetItem(ErrorVo errorVo, ArrayList<ItemVo> items) {
		Collection<String> requestedSkus = mQueryStoreItemsSkus;
		mQueryStoreItemsSkus = null;
		try {
			Common.require(errorVo != null, "errorVo == null");
			Common.require(errorVo.getErrorCode() != 0 || items != null,
					"itemList can't be null if request is successful");

			switch (errorVo.getErrorCode()) {
			case 0: {
				List<ItemDescription> descriptions = new ArrayList<ItemDescription>();

				// Only store items whose ID is registered here and whose SKU was asked for are
				// described; null entries and others are skipped. With a request for {a, b} and
				// store items for a and c, descriptions hold only a, while the SKU list passed on
				// still holds a and b, in set order.
				for (ItemVo item : items) {
					if (item != null) {
						SamsungItemInfo itemInfo = mIdToItemMap.get(item.getItemId());
						if (itemInfo != null) {
							String sku = itemInfo.getSku();
							if (requestedSkus.contains(sku)) {
								descriptions.add(new ItemDescription(
										itemInfo.getSku(),
										item.getItemName(),
										item.getItemDesc(),
										itemInfo.getType(),
										item.getItemPriceString()));
							}
						}
					}
				}

				mCallbacks.onQueryStoreItemsSuccessful(new ArrayList<String>(requestedSkus),
						descriptions);
				}
				break;

			default:
				String message = String.format(Locale.ENGLISH,
						"%s, code=%d, extra='%s'", errorVo.getErrorString(),
						errorVo.getErrorCode(), errorVo.getExtraString());
				Exception e = new Exception(message);
				mCallbacks.onQueryStoreItemsFailed(e);
				break;
			}
		} catch (Exception e) {
			mCallbacks.onQueryStoreItemsFailed(e);
		} finally {
			mQueryStoreItemsSemaphore.release();
		}
	}

	@Override
	public void onGetItemInbox(ErrorVo errorVo, ArrayList<InboxVo> itemData) {
		// Only logs the inbox result; nothing is passed to Callbacks.
		sLog.entry(errorVo.dump(), itemData);
		if (itemData != null) {
			for (InboxVo o : itemData) {
				sLog.debug(o.dump());
			}
		}
	}

	/**
	 * Maps a SKU to its store item ID, throwing IllegalArgumentException for an unregistered SKU.
	 */
	private String getItemId(String sku) {
		SamsungItemInfo item = mItemInfoMap.get(sku);
		if (item == null) {
			String message = String.format("Unknown sku '%s'", sku);
			throw new IllegalArgumentException(message);
		}
		return item.getItemId();
	}

	/**
	 * Reverse lookup for store results; throws for an item ID not in the constructor's list.
	 */
	private SamsungItemInfo findItemById(String itemId) {
		SamsungItemInfo item = mIdToItemMap.get(itemId);
		if (item == null) {
			String message = String.format("Unknown item ID '%s'", itemId);
			throw new IllegalArgumentException(message);
		}
		return item;
	}
}

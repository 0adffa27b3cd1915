/*
 * Forwards each billing event from AInAppPurchase to one Unity GameObject through
 * UnitySendMessage, with one Unity method name per event and a pipe-joined string as payload.
 * Receipts are flattened by serializeReceipt, and failure messages become the payload or are
 * logged. Item descriptions from a successful store query are cached by sku so Unity can read them
 * back with getItem after it is told which skus were queried. Owned-items failures and promo
 * eligibility updates are only logged.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import com.nordanix.plugins.ainapppurchase.AInAppPurchase;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.ReceiptRejectedException;
import com.unity3d.player.UnityPlayer;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnityAInAppPurchaseCallbacks implements AInAppPurchase.Callbacks {
	
	private final Logger mLog = LoggerFactory.getLogger(getClass());
	private final String mGameObject;
	/**
	 * Filled only by onQueryStoreItemsSuccessful; a later item with the same sku replaces the
	 * earlier one, and a sku never returned gives null from getItem.
	 */
	private final Map<String, ItemDescription> mItems;
	
	public UnityAInAppPurchaseCallbacks(String gameObject) {
		if (gameObject == null) {
			throw new IllegalArgumentException("gameObject == null");
		}
		
		mGameObject = gameObject;
		mItems = Common.createMap();
	}
	
	private void sendToUnity(String method, String message) {
		mLog.debug("UnitySendMessage {}: {}", method, message);
		// Common.str turns a null message into an empty string, so onConnected sends "".
		UnityPlayer.UnitySendMessage(mGameObject, method, Common.str(message));
	}

	/**
	 * Field order is token, sku, developerPayload, data, signature, type as int, origin ordinal;
	 * null fields become empty, e.g. token "t", sku "s", null payload gives "t|s||…".
	 */
	private static String serializeReceipt(Receipt receipt, ResponseOrigin origin) {
		return Common.stringJoin("|",
			receipt.token, receipt.sku, receipt.developerPayload, 
			receipt.data, receipt.signature, receipt.type.toInt(), 
			origin.ordinal()
		);
	}
	
	public ItemDescription getItem(String sku) {
		return mItems.get(sku);
	}

	@Override
	public void onConnected() {
		sendToUnity("OnInAppPurchaseConnected", null);
	}

	@Override
	public void onFailed(Throwable t) {
		mLog.warn("onFailed", t);
		// A null exception message reaches Unity as an empty string.
		sendToUnity("OnInAppPurchaseFailed", t.getMessage());
	}

	@Override
	public void onPurchaseCancelled(String sku) {
		sendToUnity("OnInAppPurchasePurchaseCancelled", Common.str(sku));
	}

	@Override
	public void onPurchaseFailed(Throwable t, String sku, String developerPayload, ResponseOrigin origin) {
		mLog.warn(String.format("onPurchaseFailed '%s', '%s', %s", sku, developerPayload, origin), t);
		
		// A rejection sends the full receipt fields so Unity can identify it, while other failures
		// send only message, sku, payload and origin ordinal.
		if (t instanceof ReceiptRejectedException) {
			ReceiptRejectedException rejection = (ReceiptRejectedException) t;
			sendToUnity("OnInAppPurchasePurchaseRejected",
				serializeReceipt(rejection.getReceipt(), origin));
		} else {
			sendToUnity("OnInAppPurchasePurchaseFailed",
				Common.stringJoin("|", t.getMessage(), sku, developerPayload, origin.ordinal()));
		}
	}

	@Override
	public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin) {
		sendToUnity("OnInAppPurchasePurchaseSuccessful", serializeReceipt(receipt, origin));
	}

	@Override
	public void onQueryOwnedItemsFailed(Throwable t) {
		mLog.warn("onQueryOwnedItemsFailed", t);
	}

	@Override
	public void onQueryOwnedItemsSuccessful(List<Receipt> receipts,
		List<Throwable> throwables)
	{
		// Per-receipt errors are logged only and never reach Unity.
		for (Throwable t : throwables) {
			mLog.warn("onQueryOwnedItemsSuccessful", t);
		}
		
		// Each owned receipt is a separate message tagged OWNED_ITEMS_QUERY; an empty list sends
		// nothing.
		for (Receipt receipt : receipts) {
			sendToUnity(
				"OnInAppPurchaseQueryOwnedItemsSuccessful",
				serializeReceipt(receipt, ResponseOrigin.OWNED_ITEMS_QUERY));
		}
	}

	@Override
	public void onQueryStoreItemsFailed(Throwable t) {
		mLog.warn("onQueryStoreItemsFailed", t);
		sendToUnity("OnInAppPurchaseQueryStoreItemsFailed", t.getMessage());
	}

	@Override
	public void onQueryStoreItemsSuccessful(List<String> skusRequested,
		List<ItemDescription> items)
	{
		for (ItemDescription item : items) {
			mItems.put(item.sku, item);
		}
		
		// Only the requested skus are sent, not item details, which Unity fetches through getItem;
		// a requested sku missing from items has no cache entry.
		sendToUnity("OnInAppPurchaseQueryStoreItemsSuccessful",
			Common.stringJoin("|", skusRequested));
	}
	
	@Override
	public void onUserPromoEligibleUpdated(boolean isUserPromoEligible) {
		mLog.trace("onUserPromoEligibleUpdated({})", isUserPromoEligible);
	}

}

/*
 * Request methods such as validateSkus, queryStoreItems, queryOwnedItems and requestPurchase
 * return nothing, so their outcome arrives later through a Callbacks implementation. getUserId,
 * isSupported and isUserPromoEligible answer directly.
 */
package com.nordanix.plugins.ainapppurchase;

import java.util.List;

/**
 * The store-neutral purchase API that Unity drives; results come back through Callbacks.
 */
public interface AInAppPurchase {

	/**
	 * Receives the results of the store calls, possibly on a background thread.
	 */
	public static interface Callbacks {
		public void onConnected();
		public void onFailed(Throwable t);
		public void onPurchaseCancelled(String sku);
		public void onPurchaseFailed(Throwable t, String token, String sku, ResponseOrigin origin);
		/**
		 * The origin tells whether the receipt answers requestPurchase or queryOwnedItems.
		 */
		public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin);
		public void onQueryOwnedItemsFailed(Throwable t);
		/**
		 * Receipts and a list of throwables arrive together in one call.
		 */
		public void onQueryOwnedItemsSuccessful(List<Receipt> receipts, List<Throwable> throwables);
		public void onQueryStoreItemsFailed(Throwable t);
		public void onQueryStoreItemsSuccessful(List<String> skusRequested, List<ItemDescription> items);
		public void onUserPromoEligibleUpdated(boolean isUserPromoEligible);
	}

	public void init();
	public void destroy();
	public String getUserId();
	public boolean isSupported(StoreCapability capability);
	public void validateSkus(List<String> skus);
	public void queryStoreItems(List<String> skus);
	public void queryOwnedItems();
	public void requestPurchase(String sku, InAppPurchaseType type, String developerPayload);
	/**
	 * Takes the token and sku that a Receipt carries.
	 */
	public void confirm(String token, String sku, InAppPurchaseType type);
	public boolean isUserPromoEligible();
	public void launchGetMoreGames();
	public void launchRateTheGame();
}

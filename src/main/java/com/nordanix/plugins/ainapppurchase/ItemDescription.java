package com.nordanix.plugins.ainapppurchase;

/**
 * One catalogue entry of a store; Unity reads the public fields. The price is the store's
 * formatted text, priceAmount and currencyCode are null where the store gives none.
 */
public class ItemDescription {
	public final String sku;
	public final String title;
	public final String description;
	public final InAppPurchaseType type;
	public final String price;
	/**
	 * A Double rather than a double, so it can be null when the store gives no amount.
	 */
	public final Double priceAmount;
	public final String currencyCode;

	/**
	 * For stores that give only a formatted price; priceAmount and currencyCode stay null.
	 */
	public ItemDescription(String sku, String title, String description, InAppPurchaseType type,
			String price) {
		this(sku, title, description, type, price, null, null);
	}

	public ItemDescription(String sku, String title, String description, InAppPurchaseType type,
			String price, Double priceAmount, String currencyCode) {
		this.sku = sku;
		this.title = title;
		this.description = description;
		this.type = type;
		this.price = price;
		this.priceAmount = priceAmount;
		this.currencyCode = currencyCode;
	}
}

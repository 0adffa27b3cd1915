package com.nordanix.plugins.ainapppurchase;

/**
 * One purchase as a store reports it; Unity reads the public fields.
 */
public class Receipt {
	public String sku;
	public String token;
	public String developerPayload;
	public String data;
	public String signature;
	public InAppPurchaseType type;

	public Receipt(String sku, String token, String developerPayload, String data,
			String signature, InAppPurchaseType type) {
		this.sku = sku;
		this.token = token;
		this.developerPayload = developerPayload;
		this.data = data;
		this.signature = signature;
		this.type = type;
	}
}

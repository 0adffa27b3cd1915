package com.nordanix.plugins.ainapppurchase;

/**
 * One purchase as a store reports it; Unity reads the public fields. A store builds it whole, or
 * empty and then through the setters.
 */
public class Receipt {
	public String sku;
	public String token;
	public String developerPayload;
	public String data;
	public String signature;
	public InAppPurchaseType type;
	/** Units bought; not sent to Unity. */
	public int amount = 1;

	public Receipt() {
	}

	public Receipt(String sku, String token, String developerPayload, String data,
			String signature, InAppPurchaseType type) {
		this.sku = sku;
		this.token = token;
		this.developerPayload = developerPayload;
		this.data = data;
		this.signature = signature;
		this.type = type;
	}

	public void setSku(String sku) {
		this.sku = sku;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setType(InAppPurchaseType type) {
		this.type = type;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}
}

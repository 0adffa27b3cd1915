package com.nordanix.plugins.ainapppurchase.util;

import com.nordanix.plugins.ainapppurchase.Receipt;

/**
 * Signals that a receipt was rejected.
 */
public class ReceiptRejectedException extends Exception {
	
	private Receipt mReceipt;
	
	/**
	 * The receipt is kept as given and may be null.
	 */
	public ReceiptRejectedException(Receipt receipt) {
		mReceipt = receipt;
	}
	
	/**
	 * Gets the rejected receipt.
	 */
	public Receipt getReceipt() {
		return mReceipt;
	}

}

package com.nordanix.plugins.ainapppurchase;

/**
 * What a receipt answers; its ordinal is sent to Unity.
 */
public enum ResponseOrigin {
	/**
	 * Unity receives the ordinal, so reordering or inserting values changes what it reads.
	 */
	PURCHASE_REQUEST,
	OWNED_ITEMS_QUERY,
}

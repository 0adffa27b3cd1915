/*
 * Checked exception for a failed request, offering the usual combinations of detail message and
 * cause.
 */
package com.nordanix.plugins.ainapppurchase.util;

public class RequestFailedException extends Exception {

	private static final long serialVersionUID = 7139226889661373201L;

	public RequestFailedException() {
	}

	public RequestFailedException(String detailMessage) {
		super(detailMessage);
	}

	public RequestFailedException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public RequestFailedException(Throwable throwable) {
		super(throwable);
	}
	
}

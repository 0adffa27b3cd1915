/*
 * Builds a request string of the form {"method":…, "param":{"appid":…, "action":…,
 * "product_id":[…]}} from values given through the setters, leaving out action and product_id when
 * they are null.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import java.util.List;

import org.json.JSONException;
import org.json.JSONStringer;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

final class JSONRequestBuilder {
	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

	private String mMethod;
	private String mAppId;
	private String mAction;
	private List<String> mProducts;

	/**
	 * Throws IllegalStateException if method or app ID is unset; a JSONException while building is
	 * logged and yields null rather than propagating.
	 */
	public String build() throws IllegalStateException {
		validate();

		String jsonString;
		try {
			JSONStringer js = new JSONStringer()
					.object()
						.key("method").value(mMethod)
						.key("param").object()
							.key("appid").value(mAppId);
			
			if (mAction != null) {
				js.key("action").value(mAction);
			}
			
			// A non-null empty list still produces an empty product_id array.
			if (mProducts != null) {
				js.key("product_id").array();
				for (String p : mProducts) {
					js.value(p);
				}
				js.endArray();
			}
			
			// Closes the param object, then the outer one.
			js.endObject().endObject();
			jsonString = js.toString();
		} catch (JSONException e) {
			mLog.error("Failed to build JSON", e);
			jsonString = null;
		}

		return jsonString;
	}

	public String getMethod() {
		return mMethod;
	}
	public void setMethod(String method) {
		mMethod = method;
	}

	public String getAppId() {
		return mAppId;
	}
	public void setAppId(String appId) {
		mAppId = appId;
	}

	public String getAction() {
		return mAction;
	}
	public void setAction(String action) {
		mAction = action;
	}

	public List<String> getProducts() {
		return mProducts;
	}
	public void setProducts(List<String> products) {
		mProducts = products;
	}

	private void validate() throws IllegalStateException {
		if (mMethod == null) {
			throw new IllegalStateException("method == null");
		}
		if (mAppId == null) {
			throw new IllegalStateException("appId == null");
		}
	}
}

/*
 * Sends one request per added product list, strictly one after another, and forwards each result
 * and error to a single handler. The Requester builds and sends each request. The shared
 * IAPCallback is given this task, and this task's onDone starts the next list. The handler's
 * onDone is therefore reached only after the last list, or at once if no lists were added.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.os.Bundle;

import com.nordanix.plugins.ainapppurchase.util.Common;
import com.nordanix.plugins.ainapppurchase.util.RequestContext;
import com.nordanix.plugins.ainapppurchase.util.RequestFailedException;
import com.nordanix.plugins.ainapppurchase.util.ResultHandler;
import com.skplanet.dodo.IapPlugin;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

class RequestTask implements Runnable, ResultHandler<JSONResponse> {
	private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

	private final Requester mRequester;
	private final ResultHandler<JSONResponse> mHandler;
	private final String mRequestName;
	private final IAPCallback mCallback;
	private final List<List<String>> mProducts;
	/**
	 * Position of the next list to send; it only grows, so a task runs through its lists once.
	 */
	private int mIndex;

	public RequestTask(Requester requester,
			ResultHandler<JSONResponse> handler,
			String requestName) {
		Common.require(requester != null, "requester == null");
		Common.require(handler != null, "handler == null");
		Common.require(requestName != null, "requestName == null");

		mProducts = new ArrayList<List<String>>();
		mRequester = requester;
		mHandler = handler;
		mRequestName = requestName;
		mCallback = new IAPCallback(this);
	}

	public void addProducts(List<String> products) {
		mProducts.add(products);
	}

	@Override
	public void run() {
		makeRequest();
	}

	private void makeRequest() {
		if (mIndex >= mProducts.size()) {
			mHandler.onDone();
			return;
		}

		List<String> pp = mProducts.get(mIndex);
		++mIndex;

		String json = mRequester.buildRequest(pp);
		mLog.debug("{}, request:\n{}", mRequestName, json);
		RequestContext context = new RequestContext()
				.setRequestType(mRequestName)
				.setRequest(json);
		// The one callback is reused, so its context is replaced for each list; this relies on
		// lists going out one at a time.
		mCallback.setContext(context);
		Bundle res = mRequester.sendRequest(json, mCallback);
		try {
			RequestUtils.checkRequest(res);
		} catch (RequestFailedException ex) {
			ex.getContext()
					.setRequest(json)
					.setRequestType(mRequestName);
			mHandler.onError(ex);
		}
	}

	@Override
	public void onResult(JSONResponse result) {
		mHandler.onResult(result);
	}
	@Override
	public void onError(Throwable error) {
		mHandler.onError(error);
	}
	@Override
	public void onDone() {
		makeRequest();
	}

	public static interface Requester {
		String buildRequest(List<String> products);
		Bundle sendRequest(String json, IapPlugin.RequestCallback callback);
	}
}

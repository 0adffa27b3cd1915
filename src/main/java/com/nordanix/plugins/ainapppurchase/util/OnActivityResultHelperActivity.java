package com.nordanix.plugins.ainapppurchase.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hosts a single startActivityForResult round trip; the caller registers a starter under an id and
 * launches this activity with that id as the "id" extra.
 */
public class OnActivityResultHelperActivity extends Activity {
	
	private static final Logger sLog = LoggerFactory.getLogger(
		OnActivityResultHelperActivity.class);
	
	private static final ConcurrentMap<String, StarterData> sCallbacks = new ConcurrentHashMap<String, StarterData>();
	
	public static void register(String id, ActivityForResultStarter starter, Callback cb) {
		Common.require(id != null, "id can't be null");
		Common.require(starter != null, "starter can't be null");
		Common.require(cb != null, "callback can't be null");
		
		int count = sCallbacks.size();
		// Entries are removed only when their result or start failure is delivered, so any left
		// over were never picked up or are still waiting.
		if (count > 0) sLog.warn("{} callbacks possibly got stuck", count);
		
		// Reusing an id replaces the earlier entry.
		sCallbacks.put(id, new StarterData(starter, cb));
	}
	
	public static interface Callback {
		public void onActivityResult(int requestCode, int resultCode, Intent data);
		public void onError(Throwable t);
	}
	
	public static interface ActivityForResultStarter {
		public void start(Activity activity);
	}
	
	private static class StarterData {
		public final ActivityForResultStarter starter;
		public final Callback callback;
		
		public StarterData(ActivityForResultStarter starter, Callback callback) {
			this.starter = starter;
			this.callback = callback;
		}
	}
	
	private Callback mCallback;
	private StarterData mData;
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCallback != null) {
			sCallbacks.remove(getIntent().getStringExtra("id"), mData);
			mCallback.onActivityResult(requestCode, resultCode, data);
		} else {
			sLog.warn("Callback is null - ignoring");
		}
		
		// The activity exists only for one result, so it closes after delivering it.
		finish();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    String id = null;
	    Intent intent = getIntent();
	    if (intent != null) {
	    	id = intent.getStringExtra("id");
	    }
	    
	    StarterData data = null;
	    if (id != null) {
	    	// Read, not removed, until it is served, so the activity recreated while it waits (e.g. on
	    	// a configuration change) finds it again.
	    	data = sCallbacks.get(id);
	    }
	    
	    if (data != null) {
	    	mCallback = data.callback;
	    	mData = data;
	    	
	    	try {
	    		// Recreated (with saved state), it waits for the activity it started before.
	    		if (savedInstanceState == null) data.starter.start(this);
	    	} catch (Exception ex) {
	    		// If starting fails the callback hears onError and never gets onActivityResult.
	    		sCallbacks.remove(id, data);
	    		mCallback.onError(ex);
	    		finish();
	    	}
	    } else {
	    	// An unknown or missing id closes the activity without any callback.
	    	finish();
	    }
	    
    }
	
}

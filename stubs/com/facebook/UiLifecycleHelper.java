// Stand-in for the Facebook SDK 3.x activity helper (com.facebook.UiLifecycleHelper): makes the active
// session, follows it while the activity is resumed, and hands a native dialog's result to its callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
    private final Activity activity;
    private final Session.StatusCallback callback;
    private FacebookDialog.PendingCall pendingCall;

    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (Session.getActiveSession() == null) Session.setActiveSession(new Session(activity));
    }

    /**
     * This stub does not open a session whose token was loaded, unlike the SDK.
     */
    public void onResume() {
        if (Session.getActiveSession() != null) Session.getActiveSession().addCallback(callback);
    }

    public void onPause() {
        if (Session.getActiveSession() != null) Session.getActiveSession().removeCallback(callback);
    }

    public void onDestroy() {
        pendingCall = null;
    }

    /** The session lives in the static active session and the preferences, so nothing goes into the state. */
    public void onSaveInstanceState(Bundle outState) {
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
        pendingCall = call;
    }

    /** A result for the tracked native dialog: an error in it goes to onError, anything else to onComplete. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback dialogCallback) {
        if (pendingCall == null || requestCode != FacebookDialog.REQUEST_CODE) return;
        FacebookDialog.PendingCall call = pendingCall;
        pendingCall = null;
        Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
        if (extras.getString(FacebookDialog.ERROR) != null) {
            dialogCallback.onError(call, new FacebookException(extras.getString(FacebookDialog.ERROR)), extras);
        } else {
            dialogCallback.onComplete(call, extras);
        }
    }
}

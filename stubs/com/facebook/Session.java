// Stand-in for the Facebook SDK 3.x session (com.facebook.Session): signs in the stand-in account's user
// (FacebookStandIn), grants the permissions that user grants, keeps the token in the app's preferences
// between sessions, and reports each new state to its callbacks on the main thread.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session active;

    private final SharedPreferences cache;
    private final String applicationId;
    private final List<String> permissions = new ArrayList<String>();
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String token;

    /** Reads the app id from the meta-data com.facebook.sdk.ApplicationId; throws without it. */
    public Session(Context context) {
        Object id = null;
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            id = metaData == null ? null : metaData.get("com.facebook.sdk.ApplicationId");
        } catch (PackageManager.NameNotFoundException e) {
            // no meta-data
        }
        if (id == null) throw new FacebookException("No meta-data com.facebook.sdk.ApplicationId");
        applicationId = String.valueOf(id);
        cache = context.getSharedPreferences("com.facebook.session", Context.MODE_PRIVATE);
        token = cache.getString("token", null);
        String granted = cache.getString("permissions", "");
        if (!granted.isEmpty()) permissions.addAll(Arrays.asList(granted.split(",")));
        state = token == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
    }

    public static Session getActiveSession() {
        return active;
    }

    public static void setActiveSession(Session session) {
        active = session;
    }

    /**
     * Unlike the SDK, this stub always makes the new session active and returns it; the SDK
     * returns null and leaves the active session alone when it may not show a login and has no
     * cached token.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        setActiveSession(session);
        if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
            session.openForRead(new OpenRequest(activity).setCallback(callback));
        }
        return session;
    }

    public String getAccessToken() {
        return token;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
    }

    public boolean isClosed() {
        return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
    }

    /** Drops the permissions the user no longer grants. */
    public void refreshPermissions() {
        for (String permission : new ArrayList<String>(permissions)) {
            if (!FacebookStandIn.grants(permission)) permissions.remove(permission);
        }
    }

    public void open(AccessToken accessToken, StatusCallback callback) {
        addCallback(callback);
        moveTo(SessionState.OPENED, accessToken.token, accessToken.permissions, null);
    }

    /** Opens with the loaded token, or asks the stand-in user to log in. */
    public void openForRead(OpenRequest request) {
        addCallback(request.callback);
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            moveTo(SessionState.OPENED, token, null, null);
            return;
        }
        moveTo(SessionState.OPENING, null, null, null);
        if (FacebookStandIn.account.optJSONObject("me") == null) {
            moveTo(SessionState.CLOSED_LOGIN_FAILED, null, null, new FacebookOperationCanceledException("The login was refused"));
        } else {
            moveTo(SessionState.OPENED, FacebookStandIn.account.optString("token"), granted(request.permissions), null);
        }
    }

    public void requestNewReadPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        requestNewPermissions(request);
    }

    /**
     * The SDK throws UnsupportedOperationException for a session that is not open; here the state
     * is not checked, so a closed session that is granted every asked permission moves to
     * OPENED_TOKEN_UPDATED.
     */
    private void requestNewPermissions(NewPermissionsRequest request) {
        addCallback(request.callback);
        List<String> granted = granted(request.permissions);
        if (granted.size() == request.permissions.size()) {
            moveTo(SessionState.OPENED_TOKEN_UPDATED, token, granted, null);
        } else {
            moveTo(state, null, granted, new FacebookOperationCanceledException("Permissions refused"));
        }
    }

    public void closeAndClearTokenInformation() {
        moveTo(SessionState.CLOSED, null, null, null);
    }

    void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) callbacks.add(callback);
    }

    void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private static List<String> granted(List<String> asked) {
        List<String> granted = new ArrayList<String>();
        for (String permission : asked) {
            if (FacebookStandIn.grants(permission)) granted.add(permission);
        }
        return granted;
    }

    /**
     * State, token and permissions change only when the posted runnable runs, so getState() and
     * isOpened() still give the old state right after the call; the SDK sets its state at once and
     * posts only the callbacks.
     */
    private void moveTo(final SessionState newState, final String newToken, final List<String> granted, final Exception error) {
        FacebookStandIn.answer(new Runnable() {
            @Override
            public void run() {
                state = newState;
                if (newToken != null) token = newToken;
                if (granted != null) permissions.addAll(granted);
                if (isClosed()) {
                    token = null;
                    permissions.clear();
                }
                cache.edit().putString("token", isOpened() ? token : null)
                        .putString("permissions", TextUtils.join(",", permissions)).commit();
                for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
                    callback.call(Session.this, newState, error);
                }
            }
        });
    }

    public static class OpenRequest {
        final List<String> permissions = new ArrayList<String>();
        StatusCallback callback;

        public OpenRequest(Activity activity) {
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions.addAll(Arrays.asList(permissions));
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }

        /** The stand-in has one way to log in. */
        public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
            return this;
        }
    }

    public static class NewPermissionsRequest {
        final List<String> permissions;
        StatusCallback callback;

        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            this.permissions = permissions;
        }

        public NewPermissionsRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }
}

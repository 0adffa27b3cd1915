// Stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api.GoogleApiClient):
// connects on the main thread when Play services is there (standin.PlayServices.available) and, for an
// API that needs it, the player is signed in (standin.PlayServices.signedIn).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

import standin.PlayServices;

public class GoogleApiClient {
    public static final int SIGN_IN_MODE_OPTIONAL = 2;

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final List<Api<?>> apis;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private boolean connected;

    GoogleApiClient(Builder builder) {
        apis = builder.apis;
        callbacks = builder.callbacks;
        failedListener = builder.failedListener;
    }

    public void connect() {
        connect(0);
    }

    public void connect(final int signInMode) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                int code = PlayServices.available;
                for (Api<?> api : apis) {
                    if (code == ConnectionResult.SUCCESS && api.needsSignIn && signInMode != SIGN_IN_MODE_OPTIONAL && !PlayServices.signedIn) {
                        code = ConnectionResult.SIGN_IN_REQUIRED;
                    }
                }
                connected = code == ConnectionResult.SUCCESS;
                if (connected && callbacks != null) {
                    callbacks.onConnected(null);
                } else if (!connected && failedListener != null) {
                    failedListener.onConnectionFailed(new ConnectionResult(code));
                }
            }
        });
    }

    public void disconnect() {
        // Only clears the flag: a connect already posted is not cancelled, and it can still
        // connect and call onConnected.
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public static class Builder {
        final List<Api<?>> apis = new ArrayList<Api<?>>();
        ConnectionCallbacks callbacks;
        OnConnectionFailedListener failedListener;

        /**
         * The context is ignored.
         */
        public Builder(Context context) {
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListener = listener;
            return this;
        }

        public Builder addApi(Api<?> api) {
            apis.add(api);
            return this;
        }

        /**
         * The options are dropped and only the API is recorded, unlike Play services, which hands
         * the options to the API.
         */
        public <O> Builder addApi(Api<O> api, O options) {
            apis.add(api);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}

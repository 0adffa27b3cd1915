package com.nordanix.platform.gwallet;

/**
 * GWallet's entry. Its singleton loads the native gwallet library that the GWallet APIs, such as
 * GWOutOfGameAPI, call into.
 */
public class GWallet {

    public static final String TAG = "GWallet";

    private GWallet() {
        GWalletDebug.DDD(TAG, "Loading the gwallet library");
        System.loadLibrary("gwallet");
    }

    /**
     * The holder class is initialized on the first getInstance call, so the library loads once,
     * lazily, with the JVM's class-init locking guarding concurrent callers.
     */
    private static class InstanceHolder {
        public static GWallet instance = new GWallet();
    }

    public static GWallet getInstance() {
        return InstanceHolder.instance;
    }
}

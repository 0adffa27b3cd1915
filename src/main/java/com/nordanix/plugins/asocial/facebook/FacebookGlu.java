/*
 * Forwards each static call to one FacebookImpl held in a static field, so the instance the
 * constructor builds serves every later call. The constructor stores the environment and callbacks
 * and replaces any earlier handle. Init and the calls from Login through GetAppID dereference the
 * handle or the environment directly, so they need the constructor to have run first.
 */
package com.nordanix.plugins.asocial.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static facade that Unity calls for Facebook; it owns the one FacebookImpl. The constructor takes
 * the environment and callbacks and must run before Init. The lifecycle calls that ASocial and the
 * game activity forward do nothing until then.
 */
public class FacebookGlu
{
    private static final Logger sLog = LoggerFactory.getLogger(FacebookGlu.class);

    /**
     * Set only by the constructor; null before it runs.
     */
    static private FacebookImpl fbHandle = null;
    static private ASocialPlatformEnvironment mPlatformEnvironment;

    public FacebookGlu(ASocialPlatformEnvironment platformEnvironment, FacebookCallbacks callbacks)
    {
        sLog.trace("FacebookGlu({}, {})", platformEnvironment, callbacks);
        mPlatformEnvironment = platformEnvironment;
        // Each constructor call creates a new handle and gives it the environment and callbacks
        // before any other use.
        fbHandle = new FacebookImpl();
        fbHandle.setPlatformEnvironmentAndCallbacks(platformEnvironment, callbacks);
    }

    /** Runs on the UI thread, as the token migration and the session setup expect. */
    public static void Init()
    {
        // Captured before posting, so the runnable inits the handle that was current at call time,
        // even if the constructor runs again before the UI thread gets to it.
        final FacebookImpl handle = fbHandle;
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() { @Override public void run() { handle.init(); } });
    }

    public static void Login() { fbHandle.login(); }

    public static void Logout() { fbHandle.logout(); }

    public static void RetrieveUserInfo() { fbHandle.retrieveUserInfo(); }

    public static String GetUserInfo(String key) { return fbHandle.getUserInfo(key); }

    public static void Post(Bundle postBundle, boolean showDialog) { fbHandle.post(postBundle, showDialog); }

    /**
     * The path is wrapped in a File as given, with no check here that it exists.
     */
    public static void PostPhoto(String imagePath) { fbHandle.postPhoto(new File(imagePath)); }

    public static void Request(Bundle paramsBundle) { fbHandle.request(paramsBundle); }

    public static void RequestPermission(String permission) { fbHandle.requestPermission(permission); }

    public static boolean HasPermission(String permission) { return fbHandle.hasPermission(permission); }

    public static void LogAppActivate(String appId) { fbHandle.logAppActivate(appId); }

    public static void LogAppDeactivate(String appId) { fbHandle.logAppDeactivate(appId); }

    public static void LogPurchase(double price, String currency) { fbHandle.logPurchase(price, currency); }

    public static String GetAccessToken() { return fbHandle.getAccessToken(); }

    public static String GetAppID() { return fbHandle.getAppID(); }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (fbHandle != null) fbHandle.onActivityResult(requestCode, resultCode, data);
    }

    public static void onSaveInstanceState(Bundle outState)
    {
        if (fbHandle != null) fbHandle.onSaveInstanceState(outState);
    }

    public static void onResume()
    {
        if (fbHandle != null) fbHandle.onResume();
    }

    public static void onPause()
    {
        if (fbHandle != null) fbHandle.onPause();
    }

    public static void onDestroy()
    {
        if (fbHandle != null) fbHandle.onDestroy();
    }
}

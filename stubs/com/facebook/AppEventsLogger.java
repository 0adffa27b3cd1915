// Stand-in for the Facebook SDK 3.x app events (com.facebook.AppEventsLogger): each event goes to the log.
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

public class AppEventsLogger {
    private static final String TAG = "FacebookAppEvents";

    /**
     * The context is ignored here; the SDK's logger reads the app id from the context's meta-data.
     */
    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public static void activateApp(Context context, String applicationId) {
        if (applicationId == null) throw new IllegalArgumentException("applicationId == null");
        Log.i(TAG, "activateApp " + applicationId);
    }

    public static void deactivateApp(Context context, String applicationId) {
        if (applicationId == null) throw new IllegalArgumentException("applicationId == null");
        Log.i(TAG, "deactivateApp " + applicationId);
    }

    public void logPurchase(BigDecimal amount, Currency currency) {
        Log.i(TAG, "purchase " + amount + " " + currency.getCurrencyCode());
    }
}

/*
 * Keeps lifetime counters for an IAnalytics implementation in SharedPreferences: install time,
 * total and per-version run counts, summed session seconds and summed revenue in cents. Each
 * counter reads the stored value, defaulting to zero, and writes back value plus delta through an
 * edit committed with apply. startSession has to run before stopSession, because stopSession
 * measures elapsed time from the start time that startSession records. Event logging does nothing
 * here.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;

import java.util.Map;

public class SharedPreferencesAnalytics implements IAnalytics {
    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final SharedPreferences mPreferences;
    /**
     * The app's versionCode, read once at construction; it is appended to the per-version
     * run-count key.
     */
    private final int mVersionCode;

    private long mStartTime;

    private static final String PROP_INSTALL_TIMESTAMP = "install-timestamp";
    private static final String PROP_RUN_COUNT = "run-count";
    /**
     * Key prefix only: the full key appends the version code, so version 42 uses "run-count-42".
     */
    private static final String PROP_RUN_COUNT_VERSION_X = "run-count-";
    private static final String PROP_LIFETIME_VALUE_CENTS = "lifetime-value-cents";
    private static final String PROP_TOTAL_SESSION_DURATION = "total-session-duration";

    public SharedPreferencesAnalytics(Context context, SharedPreferences prefs) {
        mPreferences = prefs;
        mVersionCode = getVersionCode(context);
    }

    /**
     * Looks up this package's own PackageInfo. A NameNotFoundException is rethrown unchecked
     * through Common.propagate, so the constructor fails rather than falling back to a default.
     */
    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw Common.propagate(e);
        }
    }

    /**
     * Both counters change in a single edit and start from 0 when absent; for example, stored
     * values 5 and 2 become 6 and 3.
     */
    private void incrementRunCounts(int versionCode) {
        final int count = mPreferences.getInt(PROP_RUN_COUNT, 0);
        final int countVerX = mPreferences.getInt(PROP_RUN_COUNT_VERSION_X + versionCode, 0);

        mPreferences.edit()
            .putInt(PROP_RUN_COUNT, count + 1)
            .putInt(PROP_RUN_COUNT_VERSION_X + versionCode, countVerX + 1)
            .apply();
    }

    /**
     * Adds to the running total, which starts from 0 when no value is stored yet.
     */
    private void incrementSessionDuration(long seconds) {
        final long duration = mPreferences.getLong(PROP_TOTAL_SESSION_DURATION, 0);

        mPreferences.edit()
            .putLong(PROP_TOTAL_SESSION_DURATION, duration + seconds)
            .apply();
    }

    /**
     * Whole seconds since the Unix epoch; integer division drops the milliseconds.
     */
    private static long timestamp() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * The timestamp is written only while none is stored (a stored 0 counts as absent), so later
     * sessions keep the first value.
     */
    private void trackInstall() {
        if (mPreferences.getLong(PROP_INSTALL_TIMESTAMP, 0L) == 0L) {
            final long timestamp = timestamp();
            mLog.d("LIFECYCLE", "INSTALL", "TIMESTAMP", "v", timestamp);

            mPreferences.edit()
                .putLong(PROP_INSTALL_TIMESTAMP, timestamp)
                .apply();
        }
    }

    @Override public void logEvent(String name, String st1, String st2, String st3, Integer value, Integer level, Map<String, ? extends Object> parameters) {
        // NO OP
    }

    /**
     * Only a new session records the install and bumps the run counts. Every call, new or resumed,
     * resets the start time used by stopSession.
     */
    @Override public void startSession(boolean newSession) {
        if (newSession) {
            trackInstall();
            incrementRunCounts(mVersionCode);
        }

        mStartTime = timestamp();
    }

    @Override public void stopSession() {
        // Clamped at zero, so a clock that moved backward adds nothing instead of lowering the
        // stored total.
        incrementSessionDuration(Math.max(0L, timestamp() - mStartTime));
    }

    /**
     * Only amountUsd affects the stored total. It is rounded to whole cents (1.99 becomes 199) and
     * added to a long that starts at 0.
     */
    @Override public void trackRevenueInUsd(double amountUsd, String st1, String st2, String st3, Map<String, ? extends Object> extra) {
        final int cents = Conversion.usdToCents(amountUsd);
        final long lifetimeValue = mPreferences.getLong(PROP_LIFETIME_VALUE_CENTS, 0L);

        mPreferences.edit()
            .putLong(PROP_LIFETIME_VALUE_CENTS, lifetimeValue + cents)
            .apply();
    }
}

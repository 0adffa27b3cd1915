/*
 * Implements CustomerSupport on top of the Helpshift SDK. install() and the other SDK-facing calls
 * queue Runnables on the main thread, which fetch the current Activity through the getter when
 * they need one. Caller-set user data and tags are kept in atomic references and read only when
 * launch() builds the FAQ configuration. That configuration also carries a lifetime-value tier and
 * a first-day flag, derived from shared preferences and the install timestamp. Notification counts
 * arrive either directly during install or through NotificationHandler; both paths go through
 * updateNotificationCount, which notifies the callback only when the count changes.
 */
package com.dalrimex;

import static com.dalrimex.Utils.callOrThrow;
import static com.dalrimex.Utils.checkArgument;
import static com.dalrimex.Utils.postToMainThread;
import static com.dalrimex.Utils.toStringOrEmpty;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.helpshift.Core;
import com.helpshift.support.Support;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Customer support implementation based on Helpshift.
 *
 */
public class HelpshiftCustomerSupport implements CustomerSupport {
    /** Logger */
    private final Logger log = LoggerFactory.getLogger(getClass());
    private final Callable<Activity> activityGetter;

    private final CustomerSupport.NotificationCallback callbacks;
    private final SharedPreferences prefs;
    private final long installTimestamp;
    private final Context appContext;
    /**
     * Fixed at construction and added to every tag list, unlike extraTagsRef, which setExtraTags
     * replaces wholesale.
     */
    private final Collection<String> extraTags;

    /** User data (thread-safe) */
    private final AtomicReference<Map<String, String>> userData;

    /** Extra tags (thread-safe) */
    private final AtomicReference<Collection<String>> extraTagsRef;

    /** Notification count (thread-safe) */
    private final AtomicInteger notificationCount;

    /**
     * Lower bounds in cents, ascending, for the tier tag; tierIndex depends on this order.
     */
    private static final long[] TIER_THRESHOLDS = {1, 5000, 10000, 50000};

    /**
     * Returns how many thresholds the value reaches. For 7500 cents, 7500 is not below 1 or 5000
     * but is below 10000, so the loop stops at index 2 ("tier2"). 0 gives tier0, and 50000 or more
     * runs the loop to the end and gives 4.
     */
    private static int tierIndex(final long lifetimeValueCents) {
        int index;
        for (index = 0; index < TIER_THRESHOLDS.length; ++index) {
            if (lifetimeValueCents < TIER_THRESHOLDS[index]) {
                break;
            }
        }
        return index;
    }

    public HelpshiftCustomerSupport(final Callable<Activity> activityGetter,
                                    final CustomerSupport.NotificationCallback callbacks,
                                    final Collection<String> extraTags,
                                    final SharedPreferences prefs,
                                    final long installTimestamp) {
        log.trace("ctor({}, {}, {}, {}, {})", activityGetter, callbacks, extraTags, prefs, installTimestamp);

        checkArgument(activityGetter != null, "activityGetter == null");

        this.activityGetter = activityGetter;

        appContext = callOrThrow(this.activityGetter).getApplicationContext();
        this.prefs = prefs;
        this.callbacks = callbacks;
        this.installTimestamp = installTimestamp;

        this.extraTags = new ArrayList<>();
        if (extraTags != null) {
            this.extraTags.addAll(extraTags);
        }

        userData = new AtomicReference<>(Collections.emptyMap());
        extraTagsRef = new AtomicReference<>(Collections.emptyList());
        notificationCount = new AtomicInteger();
    }

    /**
     * getAndSet makes the compare and the store one atomic step. The stored count starts at 0, so
     * a first reported count of 0 fires no callback.
     */
    private void updateNotificationCount(final int count) {
        log.debug("Updating notification count: {}", count);

        final int previousCount = notificationCount.getAndSet(count);
        if (count != previousCount) {
            callbacks.onCountChanged(count);
        }
    }

    private void postOnMainThread(final Runnable runnable) {
        Utils.postToMainThread(runnable);
    }

    private void launchFaq(final HashMap<String, Object> config) {
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                log.debug("Launch FAQ with config: {}", config);
                final Activity activity = callOrThrow(activityGetter);
                Support.showFAQs(activity, config);
            }
        });
    }

    /**
     * Expects msg.obj to be a Bundle holding an int under "value"; a missing key reads as 0.
     */
    class NotificationHandler extends Handler {
        private NotificationHandler() {
        }

        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            final Bundle data = (Bundle) msg.obj;
            final int count = data.getInt("value");
            updateNotificationCount(count);
        }
    }

    /**
     * The timestamp is in seconds, and integer division truncates: an install 36 hours ago gives
     * 1, and one 23 hours ago gives 0. A future timestamp also gives 0 or a negative count.
     */
    private static long daysSince(final long timestamp) {
        final long ts_ms = 1000L * timestamp; // seconds -> ms
        final long now_ms = System.currentTimeMillis();
        final long diff_ms = now_ms - ts_ms;
        final long day_ms = 1L * 24L * 60L * 60L * 1000L; // days -> ms

        return (diff_ms / day_ms);
    }

    private BigDecimal lifetimeValue() {
        // Stored in cents and scaled to units, so 12345 becomes 123.45.
        return BigDecimal.valueOf(prefs.getLong("lifetime-value-cents", 0)).scaleByPowerOfTen(-2);
    }


    private HashMap<String, Object> faqConfig() {
        final HashMap<String, Object> result = new HashMap<>();
        result.put("hs-custom-metadata", metadata());
        result.put("requireEmail", true);
        return result;
    }

    /**
     * User data goes in first, so a user key named "lifetimeValue", "versionCode" or "hs-tags" is
     * overwritten by the computed value.
     */
    private Map<String, Object> metadata() {
        final BigDecimal deviceLtv = lifetimeValue();
        final Map<String, Object> metas = new HashMap<>();

        // User data
        metas.putAll(userData.get());

        // Lifetime value
        metas.put("lifetimeValue", deviceLtv.toPlainString());

        // Version code
        try {
            String versionCode = String.valueOf(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode);
            metas.put("versionCode", versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            log.error("Failed to get package info", e);
        }

        metas.put("hs-tags", tags());
        return metas;
    }

    private String[] tags() {
        // lifetimeValue() is scaled back to cents so the tier thresholds compare in the same unit
        // as the stored preference.
        final int tier = tierIndex(lifetimeValue().scaleByPowerOfTen(2).longValue());
        final long days = daysSince(installTimestamp);
        // The set merges the two tag sources and drops duplicates; the tier tag is always present,
        // e.g. "tier0".
        final Collection<String> tags = new HashSet<>(extraTagsRef.get());

        tags.addAll(extraTags);
        tags.add(String.format(Locale.ENGLISH, "tier%s", tier));
        if (days == 0) {
            tags.add("isFirstDayOfPlaying");
        }

        return tags.toArray(new String[tags.size()]);
    }

    private void refreshNotificationCount() {
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                // The SDK is given a NotificationHandler, whose messages feed
                // updateNotificationCount, so results arrive asynchronously on the main thread.
                Support.getNotificationCount(new NotificationHandler(), new Handler());
            }
        });
    }

    @Override
    public void destroy() {
        log.trace("destroy()");
    }

    @Override
    public void setUserId(final String userId) {
        log.trace("setUserId({})", userId);

        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                Support.setUserIdentifier(userId);
            }
        });
    }

    /**
     * The whole sequence runs later on the main thread: init, install with the Activity's
     * Application, then the optional user id, then a synchronous count that seeds the callback,
     * and finally an asynchronous refresh. Argument checks run on the calling thread so bad input
     * throws immediately.
     */
    public void install(final String apiKey, final String domain, final String appId, final String userId) {
        checkArgument(apiKey != null, "apiKey == null");
        checkArgument(domain != null, "domain == null");
        checkArgument(appId != null, "appId == null");

        postToMainThread(new Runnable() {
            @Override
            public void run() {
                Core.init(Support.getInstance());

                final Activity activity = callOrThrow(activityGetter);
                Core.install(activity.getApplication(), apiKey, domain, appId);
                Support.clearBreadCrumbs();

                if (!TextUtils.isEmpty(userId)) {
                    Support.setUserIdentifier(userId);
                }

                final int count = Support.getNotificationCount();

                updateNotificationCount(count);

                log.debug("Helpshift is initialized");

                refreshNotificationCount();
            }
        });
    }

    @Override
    public void setExtraTags(final Collection<String> extraTags) {
        log.trace("setExtraTags({})", extraTags);

        final Collection<String> tags;
        if (extraTags != null) {
            // A copy, so later changes to the caller's collection do not alter the tags; null
            // clears them.
            tags = new ArrayList<>(extraTags);
        }
        else {
            tags = Collections.emptyList();
        }
        this.extraTagsRef.set(tags);
    }

    @Override
    public void setUserData(final Map<String, ?> extraUserData) {
        log.trace("setUserData({})", extraUserData);

        final Map<String, String> userData;

        if (extraUserData != null) {
            userData = new ArrayMap<>();
            // Entries with null values are dropped and the rest are stored as strings, replacing
            // all earlier user data.
            for (final Map.Entry<String, ?> entry : extraUserData.entrySet()) {
                if (entry.getValue() != null) {
                    userData.put(entry.getKey(), toStringOrEmpty(entry.getValue()));
                }
            }
        }
        else {
            userData = Collections.emptyMap();
        }

        this.userData.set(userData);
    }

    @Override
    public void resume() {
        log.trace("resume()");
        refreshNotificationCount();
    }

    @Override
    public void pause() {
        log.trace("pause()");
    }

    @Override
    public void launch() {
        log.trace("launch()");
        launchFaq(faqConfig());
    }

    @Override
    public void queryNotifications() {
        log.trace("queryNotifications()");
        refreshNotificationCount();
    }
}

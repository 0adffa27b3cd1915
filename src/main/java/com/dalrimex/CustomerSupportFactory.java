/*
 * Builds the CustomerSupport implementation that matches the current configuration. The
 * constructor resolves a Context once through the activity getter. create() then reads Helpshift
 * credentials from the properties map and returns a do-nothing implementation if the platform is
 * too old or a credential is missing. Otherwise it gathers tags and the stored install timestamp,
 * builds a HelpshiftCustomerSupport and starts its installation.
 */
package com.dalrimex;

import static com.dalrimex.Utils.callOrThrow;
import static com.dalrimex.Utils.checkArgument;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CustomerSupport factory.
 *
 */
public class CustomerSupportFactory {
    /** Logger */
    private final Logger log = LoggerFactory.getLogger("com.nordanix.plugins.acustomersupport.CustomerSupportFactory");

    /** Activity getter */
    private final Callable<Activity> activityGetter;

    /** Context */
    private final Context context;

    public CustomerSupportFactory(final Callable<Activity> activityGetter) {
        checkArgument(activityGetter != null, "activityGetter == null");

        this.activityGetter = activityGetter;

        // The getter runs here, on the constructing thread, so a getter that fails or is not yet
        // ready makes construction throw rather than fail later in create().
        context = callOrThrow(this.activityGetter);

        log.info("CustomerSupport Version: {}", "1.4.1");
    }

    /**
     * Create an instance of {@link CustomerSupport}.
     *
     * @param callbacks Callback for notification count changes.
     * @param properties Key-value properties.
     * @param allowReject Unused.
     * @param isRooted Whether the device is rooted.
     * @param userId User ID.
     * @return A {@link CustomerSupport} instance.
     */
    public CustomerSupport create(final CustomerSupport.NotificationCallback callbacks,
                                  final Map<String, String> properties,
                                  final boolean allowReject,
                                  final boolean isRooted,
                                  final String userId) {
        checkArgument(callbacks != null, "callbacks == null");
        checkArgument(properties != null, "properties == null");

        final String apiKey = properties.get("ACS_HELPSHIFT_API_KEY");
        String domain = properties.get("ACS_HELPSHIFT_DOMAIN");
        final String appId = properties.get("ACS_HELPSHIFT_APP_ID");

        // Helpshift is used only on API level 14 and above; older devices get the no-op
        // implementation.
        boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        // After this default is applied the domain is never empty, so the emptiness check on it
        // below cannot select the no-op path.
        if (TextUtils.isEmpty(domain)) {
            domain = "support.helpdesk.example";
        }

        final CustomerSupport result;
        if (!supported ||
            TextUtils.isEmpty(apiKey) ||
            TextUtils.isEmpty(domain) ||
            TextUtils.isEmpty(appId)) {
            // Missing apiKey or appId lands here silently, with no error raised to the caller.
            result = new NoOpCustomerSupport();
        }
        else {
            // The same preferences object supplies the install timestamp here and the lifetime
            // value later.
            final SharedPreferences prefs = context.getSharedPreferences("glushared", Context.MODE_PRIVATE);

            // A set, so a build type that is itself "rooted" is kept only once.
            final Collection<String> tags = new HashSet<>();
            if (isRooted) {
                tags.add("rooted");
            }

            final String buildType = properties.get("BUILD_TYPE");
            if (!TextUtils.isEmpty(buildType)) {
                tags.add(buildType);
            }

            // With no stored timestamp the value is 0, which HelpshiftCustomerSupport treats as
            // seconds since the epoch, so such a user is never tagged as on their first day.
            final long installTimestamp = prefs.getLong("install-timestamp", 0L);
            final HelpshiftCustomerSupport helpshift = new HelpshiftCustomerSupport(activityGetter,
                                                  callbacks,
                                                  tags,
                                                  prefs,
                                                  installTimestamp);
            result = helpshift;

            // install only queues work on the main thread, so the instance is returned before
            // Helpshift is initialised.
            helpshift.install(apiKey, domain, appId, userId);
        }

        return result;
    }
}

// Stand-in for Helpshift's SDK entry point (com.helpshift.Core), a customer-support service that
// can't be had here. It keeps what install was given, for runs and tests to read.
package com.helpshift;

import android.app.Application;

public class Core {
    /** What Core.init takes: the SDK part that serves the calls (Support). */
    public interface ApiProvider {
    }

    public static String apiKey;
    public static String domain;
    public static String appId;

    /** Support serves the calls itself, so there is nothing to keep. */
    public static void init(ApiProvider provider) {
    }

    public static void install(Application application, String apiKey, String domain, String appId) {
        Core.apiKey = apiKey;
        Core.domain = domain;
        Core.appId = appId;
        System.out.println("Helpshift install domain=" + domain + " appId=" + appId);
    }
}

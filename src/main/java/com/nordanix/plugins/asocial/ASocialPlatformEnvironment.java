package com.nordanix.plugins.asocial;

import android.app.Activity;

/** What the social plug-ins ask of their host: the activity the game runs in. */
public interface ASocialPlatformEnvironment {
    /**
     * Callers ask again at each use rather than keeping the result, so the activity may change
     * between calls.
     */
    Activity getCurrentActivity();
}

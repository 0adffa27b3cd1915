package com.nordanix.plugins.aads;

import android.app.Activity;

/** What the ads plug-ins ask of their host: the activity the game runs in. */
public interface AAdsPlatformEnvironment {
    Activity getCurrentActivity();
}

package com.nordanix.plugins.ainapppurchase;

import android.app.Activity;

/** What a store asks of its host: the activity the game runs in. */
public interface AInAppPurchasePlatformEnvironment {
    Activity getCurrentActivity();
}

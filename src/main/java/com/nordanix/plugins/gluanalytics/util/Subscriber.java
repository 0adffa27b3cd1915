/*
 * Callback an EventBus calls with a context and each matching intent.
 */
package com.nordanix.plugins.gluanalytics.util;

import android.content.Context;
import android.content.Intent;

public interface Subscriber {
    void onReceive(Context context, Intent intent);
}

/*
 * Connects broadcasts on an EventBus to an IAnalytics. subscribe builds an IntentFilter for the
 * log-event action, the revenue action or both, registers a new subscriber under codeOwner and
 * returns it. onReceive then dispatches each intent by action to a method that unpacks its extras
 * into logEvent or trackRevenueInUsd. Unknown actions and runtime failures are logged and never
 * rethrown, so one bad broadcast does not stop later ones.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

public class AnalyticsSubscriber
implements Subscriber {
  private final YLogger mLog =
  YLoggerFactory.getLogger(getClass());

  private static final String ACTION_LOG_EVENT =
    "com.nordanix.intent.action.LOG_EVENT";
  private static final String ACTION_TRACK_REVENUE =
    "com.nordanix.intent.action.TRACK_REVENUE";

  private final IAnalytics mAnalytics;

  /**
   * Private, so instances exist only through subscribe, which registers each one as it is created.
   */
  private AnalyticsSubscriber(IAnalytics analytics) {
    mAnalytics = analytics;
  }

  private void logEvent(Intent intent) {
    String name = intent.getStringExtra("n");

    String st1 = intent.getStringExtra("st1");
    String st2 = intent.getStringExtra("st2");
    String st3 = intent.getStringExtra("st3");

    // hasExtra distinguishes a missing value (null) from a sent 0. The default 0 only matters when
    // the extra is present but cannot be read as an int.
    Integer value = intent.hasExtra("v") ?
          intent.getIntExtra("v", 0) :
          null;
    Integer level = intent.hasExtra("l") ?
      intent.getIntExtra("l", 0) :
      null;

    Bundle data = intent.getBundleExtra("data");
    mAnalytics.logEvent(
      name,
      st1,
      st2,
      st3,
      value,
      level,
      CollectionUtil.toMap(data));
  }

  /**
   * Subscribes to both actions.
   */
  public static Subscriber subscribe(
     EventBus eventBus,
     Object codeOwner,
     IAnalytics analytics) {
    return subscribe(
      eventBus, codeOwner, analytics, true, true);
  }

  public static Subscriber subscribe(
     EventBus eventBus,
     Object codeOwner,
     IAnalytics analytics,
     boolean subscribeToLogEvents,
     boolean subscribeToTrackRevenue) {
    IntentFilter intentFilter =
    new IntentFilter();

    // With both flags false the filter carries no actions, and the subscriber is still registered
    // and returned.
    if (subscribeToLogEvents)
      intentFilter.addAction(ACTION_LOG_EVENT);

    if (subscribeToTrackRevenue)
      intentFilter.addAction(ACTION_TRACK_REVENUE);

    AnalyticsSubscriber subscriber =
      new AnalyticsSubscriber(analytics);
    eventBus.subscribe(
      codeOwner, subscriber, intentFilter);
    return subscriber;
  }

  /**
   * price-usd may be any Number, for example an Integer 3 or a Double 2.99, and is widened to
   * double. A missing price counts as 0. Any other type throws, and onReceive catches and logs the
   * exception.
   */
  private void trackRevenue(Intent intent) {
    Bundle extras = intent.getExtras();

    Object price = extras.get("price-usd");
    double priceInUsd;
    if (price == null) {
      priceInUsd = 0;
    }
    else {
      if (!(price instanceof Number)) {
        throw new IllegalArgumentException(
          String.format(
            "Unknown type of price-usd: %s", price.getClass().toString()));
      }
      priceInUsd = ((Number)price).doubleValue();
    }

    String st1 = intent.getStringExtra("st1");
    String st2 = intent.getStringExtra("st2");
    String st3 = intent.getStringExtra("st3");
    Bundle data = intent.getBundleExtra("data");

    mAnalytics.trackRevenueInUsd(
      priceInUsd, st1, st2, st3, CollectionUtil.toMap(data));
  }

  public void onReceive(Context context, Intent intent) {
    try {
      String action = intent.getAction();

      if (ACTION_LOG_EVENT.equals(action)) {
        logEvent(intent);
      }
      else if (ACTION_TRACK_REVENUE.equals(action)) {
        trackRevenue(intent);
      }
      else {
        // Log a warning instead of throwing so later events
        // still get handled
        mLog.w(
          "ANALYTICS",
          "BROADCAST",
          "ERROR",
          "m", "unsupported-action",
          "v", action);
      }
    }
    catch (RuntimeException e) {
      // Don't rethrow - we want to keep the chain of events going
      YLoggers.error(mLog, e,
        "ANALYTICS",
        "BROADCAST",
        "m", "failed-to-handle-intent",
        "v", intent);
    }
  }
}

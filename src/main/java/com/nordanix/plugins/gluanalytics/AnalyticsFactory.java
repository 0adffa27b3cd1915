/*
 * Builds an Analytics object from a string property map and a map of integer-keyed device data.
 * createAnalytics merges default device data with the caller's data and normalises two boolean
 * entries. When GLUANALYTICS_ENABLED allows it, it builds the Glu backend from the app-name, AWS,
 * stream and storage properties, and optionally adds a shared-preferences backend. Otherwise it
 * passes an empty backend list, placeholder parameter getters and DummyEventBus.INSTANCE. Every
 * property lookup trims the value before use, and the returned Analytics has already had
 * startSession called on it.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.DummyEventBus;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AnalyticsFactory {
  /**
   * Answers null for the application name, device identifier and environment. It is used when the
   * Glu backend is disabled or does not itself implement the getter interface.
   */
  private static class DummyAnalyticsParametersGetters
  implements IAnalyticsParametersGetter {
    public String getAnalyticsApplicationName() {
      return null;
    }
    public String getAnalyticsDeviceIdentifier() {
      return null;
    }
    public String getAnalyticsEnvironment() {
      return null;
    }
  }

  private final YLogger mLog =
  YLoggerFactory.getLogger(getClass());

  private final Context mApplicationContext;

  /**
   * Fails through Common.require on a null context and keeps only the application context. The
   * same context is handed to every backend built later.
   */
  public AnalyticsFactory(
    Context context) {
    Common.require(context != null, "context == null");

    mApplicationContext = context.getApplicationContext();

    YLoggers.pluginVersion(
      mLog, "GluAnalytics", BuildConfig.VERSION_NAME);
  }

  /**
   * The app name and four AWS values must be non-empty or Common.require fails. AWS_AUTH_ROLE_ARN
   * is the one AWS property read here that is not checked. Every other setting falls back to the
   * default written beside it.
   */
  private IAnalytics createGluAnalyticsImpl(
    final Map<String, String> config,
    boolean qaEnvironment,
    Map<Integer, String> defaultData) {
    String appName =
    getProperty(config, "GLUANALYTICS_APP_NAME");
    Common.require(
      !TextUtils.isEmpty(appName),
      "Glu analytics app name can't be empty.");

    AwsProperties aws = new AwsProperties(
      getProperty(config, "AWS_ACCOUNT_ID"),
      getProperty(config, "AWS_IDENTITY_POOL_ID"),
      getProperty(config, "AWS_UNAUTH_ROLE_ARN"),
      getProperty(config, "AWS_AUTH_ROLE_ARN"),
      getProperty(config, "AWS_REGION")
    );

    Common.require(
      !TextUtils.isEmpty(aws.accountId) &&
      !TextUtils.isEmpty(aws.identityPoolId) &&
      !TextUtils.isEmpty(aws.unauthenticatedRoleArn) &&
      !TextUtils.isEmpty(aws.region),
    "Some AWS properties are missing"
    );

    String geoUrl = getPropertyWithDefault(
      config,
      "GEOLOCATION_LOOKUP_URL",
    "https://prod.geo.analytics.example/geoservice/v1/location");

    // The QA flag selects both the default stream and the environment label below, so
    // QA and PROD data stay apart unless the stream name is overridden.
    String streamName = getPropertyWithDefault(
      config,
      "GLUANALYTICS_STREAM_NAME",
      qaEnvironment ?
        "glu_mobile_kinesis_qa" :
        "glu_mobile_kinesis_prod");

    // Boolean.valueOf is true only for "true" in any letter case, so a value such as "1" or "yes"
    // turns JSON cleaning off.
    boolean cleanJsonData = Boolean.valueOf(
      getPropertyWithDefault(
        config,
        "GLUANALYTICS_CLEAN_JSON_DATA",
        "true"));

    String preferencesName = getPropertyWithDefault(
      config,
      "GLUANALYTICS_SHAREDPREFS_NAME",
      "glu-analytics");

    String kinesisDir = getPropertyWithDefault(
      config,
      "GLUANALYTICS_KINESIS_DIR",
      "glukinesis");

    String analyticsEnv = qaEnvironment ? "QA" : "PROD";

    URL geoLookupUrl;
    // An override without a scheme, for example "geo.example/x", fails to parse and is rethrown as
    // IllegalArgumentException with the parse error kept as its cause.
    try {
      geoLookupUrl = new URL(geoUrl);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Failed to parse geo url", e);
    }

    // The record stream and GluAnalytics are built on this one looper.
    Looper looper = Common.createLooper("glu-analytics");

    IRecordStream recordStream = KinesisRecorderStream.create(
        mApplicationContext, looper, streamName,
        aws, kinesisDir);

    return new GluAnalytics(
      mApplicationContext,
      looper,
      appName,
      analyticsEnv,
      defaultData,
      geoLookupUrl,
      cleanJsonData,
      mApplicationContext.getSharedPreferences(
        preferencesName,
        Context.MODE_PRIVATE),
      recordStream);
  }

  /**
   * A key that is absent reads as null, so it falls through to the last branch, where removing it
   * changes nothing and nothing is logged. The comparisons are case-sensitive, so "TRUE" is logged
   * as unsupported and removed.
   */
  private void fixBoolean(Map<Integer, String> data, int key) {
    // "1"/"true" become "1", "0"/"false" become "0";
    // anything else is dropped (and logged when not empty)

    String value = data.get(key);
    if (TextUtils.equals(value, "1") ||
      TextUtils.equals(value, "true"))
      data.put(key, "1");
    else if (TextUtils.equals(value, "0") ||
      TextUtils.equals(value, "false"))
      data.put(key, "0");
    else {
      if (!TextUtils.isEmpty(value)) {
        mLog.w(
          "MISC",
          "ERROR",
          null,
          "m", "unsupported-boolean-value",
          "k", key,
          "v", value);
      }

      data.remove(key);
    }
  }

  /**
   * An absent key gives null. A present value is trimmed and then passed through
   * Common.emptyToNull, so for example " eu-west-1 " becomes "eu-west-1".
   */
  private static String getProperty(
    Map<String, String> config,
    String name) {
    String property = config.get(name);
    return property != null ?
      Common.emptyToNull(property.trim()) :
      null;
  }

  /**
   * The default is used through Common.or when getProperty gives no value for the key.
   */
  private static String getPropertyWithDefault(
    Map<String, String> config,
    String name,
    String defaultValue) {
    return Common.or(
      getProperty(config, name),
      defaultValue);
  }

  /**
   * The advertising opt-out and the tier fallback must hold "1" or "0" after this step; any other
   * value is removed.
   */
  private void validateData(Map<Integer, String> data) {
    fixBoolean(data, AnalyticsData.ADVERTISING_OPTED_OUT);
    fixBoolean(data, AnalyticsData.DEVICE_TIER_FALLBACK);
  }

  /**
   * The defaults are built first and the caller's map is merged over them, so a caller value
   * replaces the default for the same key. Validation runs after the merge, so caller-supplied
   * booleans are normalised too. For example, a caller "true" for ADVERTISING_OPTED_OUT ends up as
   * "1".
   */
  public Analytics createAnalytics(
    Map<String, String> properties,
    boolean qaEnvironment,
    Map<Integer, String> availableData) {
    Map<Integer, String> data = AnalyticsData.buildDefault(mApplicationContext);
    data.putAll(availableData);
    validateData(data);

    // Only "true" in any letter case keeps the Glu backend on, and a missing or blank property
    // counts as "true". A value such as "1" disables it.
    boolean gluAnalyticsEnabled = Boolean.valueOf(
      getPropertyWithDefault(
        properties,
        "GLUANALYTICS_ENABLED",
        "true"));

    IAnalyticsParametersGetter paramsGetter = null;
    EventBus eventBus = null;

    List<IAnalytics> backends = new ArrayList<IAnalytics>();

    if (gluAnalyticsEnabled) {
      IAnalytics gluAnalytics =
      createGluAnalyticsImpl(
        properties,
        qaEnvironment,
        data);
      backends.add(gluAnalytics);

      // The shared-preferences backend is read only when the Glu backend is on. It defaults to off
      // and writes to the preferences file "glushared".
      boolean sharedPreferencesAnalyticsEnabled = Boolean.parseBoolean(
        getPropertyWithDefault(
          properties,
          "SHARED_PREFERENCES_ANALYTICS_ENABLED",
          "false"));

      if (sharedPreferencesAnalyticsEnabled) {
        SharedPreferences preferences = mApplicationContext.getSharedPreferences(
          "glushared", Context.MODE_PRIVATE);
        backends.add(new SharedPreferencesAnalytics(
          mApplicationContext, preferences));
      }

      // The Glu backend serves as the parameter getter when it implements that interface;
      // otherwise the null-returning placeholder is used.
      paramsGetter = gluAnalytics instanceof IAnalyticsParametersGetter ?
      (IAnalyticsParametersGetter)gluAnalytics :
      new DummyAnalyticsParametersGetters();

      eventBus = LocalBroadcastManagerEventBus.getInstance(
        mApplicationContext);
    }
    else {
      paramsGetter = new DummyAnalyticsParametersGetters();
      eventBus = DummyEventBus.INSTANCE;
    }

    Analytics result = new Analytics(
      backends, paramsGetter, eventBus, data);
    // The session is started here, so callers receive an Analytics object that is already running.
    result.startSession();
    return result;
  }
}

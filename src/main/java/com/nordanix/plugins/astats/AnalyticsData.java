/*
 * Gathers package, ID, locale, telephony, build and marker-file facts into a map keyed by the
 * integer constants declared here. buildDefault fills the map step by step and guards each lookup
 * that can throw, so one failure only leaves its key out. It then passes the result through
 * cleanEmpty, so null or empty values never reach callers. The class holds no state and cannot be
 * instantiated.
 */
package com.nordanix.plugins.astats;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class AnalyticsData
{
  /**
   * Keys are distinct integers whose order means nothing; buildDefault does not fill
   * ROOTED_DEVICE, ADVERTISING_ID or ADVERTISING_OPTED_OUT.
   */
  public static final int ROOTED_DEVICE = 0;

  public static final int OS_VERSION = 30;
  public static final int DEVICE_MODEL = 20;
  public static final int DEVICE_NAME = 22;
  public static final int GLU_DEVICE = 40;
  public static final int LOCALE_COUNTRY_CODE = 50;
  public static final int LOCALE_LANGUAGE_CODE = 60;
  public static final int ANDROID_ID = 70;
  public static final int DEVICE_ID = 80;
  public static final int ADVERTISING_ID = 90;
  /**
   * Whether the user opted out of sharing his Advertising ID
   * ("1" = user opted out)
   */
  public static final int ADVERTISING_OPTED_OUT = 92;
  public static final int PACKAGE_VERSION_NAME = 10;
  public static final int PACKAGE_VERSION_CODE = 11;
  public static final int CARRIER_NAME = 100;
  public static final int SIM_COUNTRY_CODE = 110;
  public static final int NETWORK_COUNTRY_CODE = 120;
  public static final int PLUGIN_VERSION = 130;
  public static final int SHORT_PLUGIN_VERSION = 140;

  private static final XLogger sLog = XLoggerFactory.getXLogger(AnalyticsData.class);

  private AnalyticsData()
  {
  }

  public static Map<Integer, String> buildDefault(Context ctxt)
  {
    Map<Integer, String> ret = new HashMap<>();

    try
    {
      // Both version values come from the same package lookup, so if the package name is not found
      // neither key is added.
      ret.put(PACKAGE_VERSION_NAME, ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(), 0).versionName);
      // versionCode is an int, so it is stored as its decimal text; for example 42 becomes "42".
      ret.put(PACKAGE_VERSION_CODE, String.valueOf(ctxt.getPackageManager().getPackageInfo(ctxt.getPackageName(), 0).versionCode));
    }
    catch (PackageManager.NameNotFoundException e)
    {
      sLog.error("Failed to get package version", e);
    }
    
    try
    {
      // Caught broadly so any failure reading the secure setting just leaves ANDROID_ID out; a
      // null result is kept for now and removed by cleanEmpty.
      ret.put(ANDROID_ID, Settings.Secure.getString(ctxt.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
    catch (Exception e)
    {
      sLog.error("Failed to get android ID", e);
    }

    // An empty country or language from the default locale is dropped later by cleanEmpty.
    ret.put(LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
    ret.put(LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

    TelephonyManager mgr = (TelephonyManager)ctxt.getSystemService(Context.TELEPHONY_SERVICE);
    // Without a telephony service none of the telephony keys are added.
    if (mgr != null)
    {
      // The device ID is read only when READ_PHONE_STATE is granted; without it, or when the system
      // still refuses the call, the key is simply missing rather than the call failing.
      if (ctxt.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
      {
        try
        {
          ret.put(DEVICE_ID, mgr.getDeviceId());
        }
        catch (SecurityException e)
        {
          sLog.error("Failed to get device ID", e);
        }
      }

      // These can be empty strings when there is no SIM or network, and cleanEmpty then removes
      // them.
      ret.put(NETWORK_COUNTRY_CODE, mgr.getNetworkCountryIso());
      ret.put(SIM_COUNTRY_CODE, mgr.getSimCountryIso());
      ret.put(CARRIER_NAME, mgr.getNetworkOperatorName());
    }
    ret.put(OS_VERSION, Build.VERSION.RELEASE);
    ret.put(DEVICE_MODEL, Build.MODEL);
    ret.put(DEVICE_NAME, Build.DEVICE);

    // The value is "1" when the marker file exists at the root of external storage and "0"
    // otherwise, so this key is never empty and always survives cleanEmpty.
    ret.put(GLU_DEVICE, new File(Environment.getExternalStorageDirectory(), ".gludebug").exists() ? "1" : "0");
    ret.put(PLUGIN_VERSION, "2.12.1");
    // The short version keeps only the leading run of digits and dots; for "2.12.1" that is the
    // whole string, while a suffix such as "-rc1" would be cut off, and with no leading digit the
    // key is skipped.
    Matcher vm = Pattern.compile("^[\\d\\.]+").matcher("2.12.1");
    if (vm.find())
    {
      ret.put(SHORT_PLUGIN_VERSION, vm.group());
    }

    return cleanEmpty(ret);
  }

  /**
   * Copies into a new map only the entries whose value is neither null nor "", so callers can
   * treat every present key as a usable value.
   */
  private static Map<Integer, String> cleanEmpty(Map<Integer, String> map)
  {
    Map<Integer, String> ret = new HashMap<>();
    for (Map.Entry<Integer, String> kv: map.entrySet())
    {
      if (!TextUtils.isEmpty(kv.getValue()))
      {
        ret.put(kv.getKey(), kv.getValue());
      }
    }

    return ret;
  }
}

package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the billing service's response codes and purchase JSON.
 */
public class IABUtils
{
  /**
   * getResponseDesc indexes this array by code, so the entries must stay in code order, 0 through
   * 8.
   */
  private static final String[] RESPONSE_DESCS = { "0:OK", "1:User Canceled", "2:Unknown",
    "3:Billing Unavailable", "4:Item unavailable", "5:Developer Error", "6:Error",
    "7:Item Already Owned", "8:Item not owned" };

  /**
   * A missing code means OK; the service sends it as an Integer or a Long.
   */
  private static int getResponseCode(Object code)
  {
    if (code == null) {
      return 0;
    } else if (code instanceof Integer || code instanceof Long) {
      return ((Number) code).intValue();
    }
    throw new IllegalArgumentException("Unexpected type for response code: " + code.getClass());
  }

  public static int getResponseCodeFromIntent(Intent intent)
  {
    // An intent with no extras counts as OK (0).
    return getResponseCode(intent.getExtras() == null ? null : intent.getExtras().get("RESPONSE_CODE"));
  }

  public static int getResponseCodeFromBundle(Bundle bundle)
  {
    return getResponseCode(bundle.get("RESPONSE_CODE"));
  }

  public static String getResponseDesc(long code)
  {
    // For example 7 gives "7:Item Already Owned", while 12 and -1 give "12:Unknown" and
    // "-1:Unknown".
    return code >= 0 && code < RESPONSE_DESCS.length ? RESPONSE_DESCS[(int) code] : code + ":Unknown";
  }

  /**
   * Null when the key is missing or the JSON can't be read.
   */
  public static String getValueFromJSON(String key, String json)
  {
    try {
      return new JSONObject(json).optString(key, null);
    } catch (JSONException ex) {
      return null;
    }
  }
}

package com.nordanix.plugins.ainapppurchase.googlev3;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a purchase's signature with the app's public key (Base64 X.509 RSA, SHA1withRSA).
 */
public class Security
{
  private static final Logger sLog = LoggerFactory.getLogger(Security.class);

  /**
   * False for an empty key, data or signature, and for anything that can't be read.
   */
  public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
  {
    // Returns false before any key is parsed.
    if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) ||
      TextUtils.isEmpty(signature)) {
      sLog.warn("Purchase verification failed: missing data");
      return false;
    }
    try {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
        new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      // The exact UTF-8 bytes as received are checked, so reformatting or re-serializing the JSON
      // makes a valid signature fail.
      sig.update(signedData.getBytes("UTF-8"));
      return sig.verify(Base64.decode(signature, Base64.DEFAULT));
    } catch (Exception ex) {
      sLog.warn("Purchase verification failed", ex);
      return false;
    }
  }
}

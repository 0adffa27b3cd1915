package com.config;

import android.graphics.Point;
import android.text.TextUtils;

/**
 * Rates a device into a quality tier (1 low, 2 medium, 3 high) from its cpu count and screen size.
 * The tier is the lower of the two ratings; when the screen size or the device is unknown the tier
 * rests on the cpu count alone and the result is flagged as a fallback, which analytics sends
 * together with the cores and the GPU.
 */
public class DeviceQuality {
  public static class QualityResult {
    public final int quality;

    /**
     * True when the tier rests on the cpu count alone.
     */
    public final boolean flag;

    QualityResult(int quality, boolean flag) {
      this.quality = quality;
      this.flag = flag;
    }
  }

  public static QualityResult evaluate(String deviceName, String deviceModel, int cpuCount,
      Point screenSize) {
    // 8 or more cores give 3, 4 to 7 give 2, anything fewer, zero too, gives 1.
    int cpuTier = cpuCount >= 8 ? 3 : cpuCount >= 4 ? 2 : 1;
    // DeviceInfo hands in 0 by 0 when the screen size could not be read.
    boolean knownScreen = screenSize != null && screenSize.x > 0 && screenSize.y > 0;
    // Either the name or the model is enough.
    boolean knownDevice = !TextUtils.isEmpty(deviceName) || !TextUtils.isEmpty(deviceModel);

    if (!knownScreen || !knownDevice) {
      return new QualityResult(cpuTier, true);
    }

    // A long product, and the orientation does not matter: 2400x1080 is 2592000 pixels, above
    // 1920x1080's 2073600, so tier 3.
    long pixels = (long) screenSize.x * screenSize.y;
    int screenTier = pixels >= 1920L * 1080 ? 3 : pixels >= 1280L * 720 ? 2 : 1;
    // 8 cores on a 1280x720 screen give 2.
    return new QualityResult(Math.min(cpuTier, screenTier), false);
  }
}

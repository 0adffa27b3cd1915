/*
 * Collects device facts for callers: screen size, storage space, CPU count, locale, accounts,
 * installed packages, and the advertising id with its opt-out flag. The constructor reads the
 * screen size once and starts a background thread that looks up the advertising info by
 * reflection. The first call to getAdvertisingId or getAdvertisingIdOptOutFlag waits for that
 * thread, then caches the result for later calls. Most other getters query the platform fresh on
 * every call, while getScreenWidth and getScreenHeight return the size captured at construction.
 */
package com.config;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {
  private final Logger logger = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJTDeviceInfo");

  /**
   * Holds the application context rather than the activity, so this object does not keep the
   * activity alive.
   */
  private final Context context;

  private final ActivityProvider activityProvider;

  /**
   * The screen size point is stored as X=width and Y=height.
   */
  private final Point screenSize;

  // Advertising info is fetched on a background thread and cached on first use.
  private final FutureTask<AdvertisingInfo> advertisingIdTask;

  /**
   * Holds the first non-null advertising result; it stays null until getAdvertisingInfo stores
   * one.
   */
  private final AtomicReference<AdvertisingInfo> advertisingInfoRef;

  public DeviceInfo(ActivityProvider activityProvider) {
    this.activityProvider = activityProvider;

    // The provider must already return a non-null activity here, or construction fails before any
    // thread starts.
    context = activityProvider.getActivity().getApplicationContext();

    // advertising id/limit ad tracking
    advertisingIdTask =
        new FutureTask<AdvertisingInfo>(new Callable<AdvertisingInfo>() {
          @Override
          public AdvertisingInfo call() throws Exception {
            // Play Services is reached by reflection; a missing class falls back to empty info
            Class<?> advertisingIdClientClass = Class.forName(
                "com.google.android.gms.ads.identifier.AdvertisingIdClient");

            // The lookup method is static, so it is invoked with a null receiver and the
            // application context.
            Method getAdvertisingIdInfo = advertisingIdClientClass.getMethod("getAdvertisingIdInfo",
                Context.class);
            Object advertisingIdInfo = getAdvertisingIdInfo.invoke(null, context);

            Class<?> idClass = advertisingIdInfo.getClass();

            Method getId = idClass.getMethod("getId");
            String id = (String) getId.invoke(advertisingIdInfo);

            Method getLimitAdTracking =
                idClass.getMethod("isLimitAdTrackingEnabled");
            // The Boolean result is unboxed here, so a null return would throw and reach the
            // caller through the task's ExecutionException.
            boolean optOut = (Boolean) getLimitAdTracking.invoke(advertisingIdInfo);

            return new AdvertisingInfo(id, optOut);
          }
        });

    // The task is started exactly once per instance; it runs at most once, and every get() returns
    // its single result or failure.
    new Thread(advertisingIdTask).start();

    // lots of places to get screen dimensions, kick it off
    screenSize = getScreenSize(this.activityProvider.getActivity());
    advertisingInfoRef = new AtomicReference<AdvertisingInfo>();
  }

  /**
   * The {@code StatFs} class' methods have used the deprecated implementations, {@code getBlockSize}
   * and {@code getAvailableBlocks}, until API 18. At runtime use the new methods if using device
   * with API level 18 or greater.
   */
  @SuppressLint("NewApi")
  private static long getBlockSize(StatFs stat) {
    // JELLY_BEAN_MR2 is API 18, the level the comment above refers to.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      return stat.getBlockSizeLong();

    return stat.getBlockSize();
  }

  /**
   * @param activity the current activity
   * @return X=width, Y=height
   */
  private Point getScreenSize(Activity activity) {
    // Tries four sources in a fixed order and returns the first one whose width and height are
    // both positive; any exception, such as a null focused view, only moves on to the next source,
    // and if every source fails the result is (0, 0).
    Window win = activity.getWindow();
    Point dims = null;

    try {
      logger.debug("Checking getWindowManager().getDefaultDisplay()");

      dims = new Point();
      readDisplaySize(win.getWindowManager().getDefaultDisplay(), dims);

      if (dims.x > 0 && dims.y > 0) {
        return dims;
      }

    } catch (Exception e) {
      logger.warn("getWindowManager().getDefaultDisplay() failed", e);
    }

    try {
      logger.debug("Checking getCurrentFocus()");

      int height = win.getCurrentFocus().getHeight();
      int width = win.getCurrentFocus().getWidth();

      if (width > 0 && height > 0) {
        return new Point(width, height);
      }

    } catch (Exception e) {
      logger.warn("getCurrentFocus() failed", e);
    }

    try {
      logger.debug("Checking getDecorView()");

      int height = win.getDecorView().getHeight();
      int width = win.getDecorView().getWidth();
      
      if (width > 0 && height > 0) {
        return new Point(width, height);
      }

    } catch (Exception e) {
      logger.warn("getDecorView() failed", e);
    }

    try {
      logger.debug("Checking getSystemService(WINDOW_SERVICE).getDefaultDisplay()");

      dims = new Point();
      readDisplaySize(((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
          .getDefaultDisplay(), dims);

      if (dims.x > 0 && dims.y > 0) {
        return dims;
      }

    } catch (Exception e) {
      logger.warn("getSystemService(WINDOW_SERVICE).getDefaultDisplay() failed", e);
    }

    logger.error("Could not determine screen dimensions");

    return new Point(0, 0);
  }

  private AdvertisingInfo getAdvertisingInfo() {
    // Lazily resolves the advertising info: the first caller blocks until the background task
    // finishes, and compareAndSet ensures that when two threads race, both end up returning the
    // same stored object.
    AdvertisingInfo advertisingInfo = advertisingInfoRef.get();

    if (advertisingInfo == null) {
      advertisingInfo = fetchAdvertisingInfo();
      // A null fetch happens only on interrupt; the empty info is returned without being cached,
      // so a later call can still wait for the real value.
      if (advertisingInfo == null) return new AdvertisingInfo("", false);

      if (!advertisingInfoRef.compareAndSet(null, advertisingInfo)) {
        advertisingInfo = advertisingInfoRef.get();
      }
    }

    return advertisingInfo;
  }

  @SuppressLint("NewApi")
  private static void readDisplaySize(Display disp, Point out) {
    // HONEYCOMB_MR2 is API 13; older devices fall back to the separate width and height getters.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
      disp.getSize(out);
    else
      out.set(disp.getWidth(), disp.getHeight());
  }

  /**
   * The {@code StatFs} class' methods have used the deprecated implementations, {@code getBlockSize}
   * and {@code getAvailableBlocks}, until API 18. At runtime use the new methods if using device
   * with API level 18 or greater.
   */
  @SuppressLint("NewApi")
  private static long getAvailableBlocks(StatFs stat) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
      return stat.getAvailableBlocksLong();

    return stat.getAvailableBlocks();
  }

  private AdvertisingInfo fetchAdvertisingInfo() {
    AdvertisingInfo advertisingInfo;
    try {
      // Blocks the calling thread until the background lookup completes.
      advertisingInfo = advertisingIdTask.get();

    } catch (ExecutionException e) {
      // A missing client class is an expected case, so it yields empty info without a warning;
      // every other failure is logged. Both outcomes are non-null, so the caller caches them and
      // never retries.
      if (e.getCause() instanceof ClassNotFoundException) {
        advertisingInfo = new AdvertisingInfo("", false);
      } else {
        logger.warn("Failed to get advertising info", e);
        advertisingInfo = new AdvertisingInfo("", false);
      }

    } catch (InterruptedException e) {
      logger.warn("Failed to get advertising info", e);
      // The caller keeps its interrupt, and gets an empty id that isn't cached.
      Thread.currentThread().interrupt();
      advertisingInfo = null;
    }

    return advertisingInfo;
  }

  private int getCpuCount() {
    // Stays 1 if the file is missing, contains no line longer than two characters, or fails to
    // parse.
    int cpuCount = 1;
    Scanner scanner = null;

    try {
      scanner = new Scanner(new File("/sys/devices/system/cpu/present"));

      // the file holds the range of present cpus, e.g. "0-7"
      while (scanner.hasNextLine()) {
        String line = scanner.nextLine();
        if (line.length() > 2) {
          // The count is the last number after a dash or comma, plus one. For example, "0-7" gives
          // 7 + 1 = 8, and "0-3,5" gives 5 + 1 = 6. A single-CPU line such as "0" is too short to
          // match, so the default of 1 remains.
          int lastSeparator = Math.max(line.lastIndexOf('-'), line.lastIndexOf(','));
          cpuCount = Integer.parseInt(line.substring(lastSeparator + 1)) + 1;
          scanner.close();
          // Nulling the scanner after closing it keeps the finally block from closing it a second
          // time.
          scanner = null;
          break;
        }
      }

    } catch (Exception e) {
      logger.error("Failed to read cpu system file.", e);

    } finally {
      if (scanner != null) {
        scanner.close();
        scanner = null;
      }
    }

    return cpuCount;
  }

  public String getAccountEmail() {
    AccountManager accountManager = AccountManager.get(context);
    // Returns the name of the first account that looks like an email address, or an empty string
    // when none does or there are no accounts.
    Account accounts[] = accountManager.getAccounts();

    for (Account account : accounts) {
      if (android.util.Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
        return account.name;
      }
    }

    return "";
  }

  public String getAdvertisingId() {
    return getAdvertisingInfo().id;
  }

  public boolean getAdvertisingIdOptOutFlag() {
    return getAdvertisingInfo().optOut;
  }

  public String getAndroidId() {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  public String getDeviceCountry() {
    return Locale.getDefault().getCountry();
  }

  public String getDeviceLanguage() {
    return Locale.getDefault().getLanguage();
  }

  public DeviceQuality.QualityResult getDeviceQuality(String deviceName, String deviceModel) {
    // Uses the live CPU count but the screen size cached at construction.
    return getDeviceQuality(deviceName, deviceModel, getCpuCount(), getScreenWidth(),
        getScreenHeight());
  }

  public DeviceQuality.QualityResult getDeviceQuality(String deviceName, String deviceModel,
      int cpuCount, int displayWidth, int displayHeight) {
    Point screenSize = new Point(displayWidth, displayHeight);
    return DeviceQuality.evaluate(deviceName, deviceModel, cpuCount, screenSize);
  }

  public String getDeviceQualityAsString(String deviceName, String deviceModel, int cpuCount,
      int displayWidth, int displayHeight) {
    DeviceQuality.QualityResult quality = getDeviceQuality(deviceName, deviceModel, cpuCount,
        displayWidth, displayHeight);
    // Locale.ENGLISH keeps the digits ASCII even after setDeviceLocale changes the default locale;
    // the output is the quality number, a comma, and then the flag.
    return String.format(Locale.ENGLISH, "%d,%s", quality.quality, quality.flag);
  }

  public int getDeviceSdkVersion() {
    return Build.VERSION.SDK_INT;
  }

  public String getExternalStorageDirectory() {
    File externalStorageDirectory = Environment.getExternalStorageDirectory();
    // Returns null rather than throwing when the platform reports no external storage directory.
    return externalStorageDirectory == null ? null : externalStorageDirectory.getPath();
  }

  public long getFreeSpace(String path) {
    // A relative path is resolved against the process working directory before the walk begins.
    File partitionTestFile = new File(path).getAbsoluteFile();

    // walk up the directory tree till we find one that exists
    while (partitionTestFile != null && !partitionTestFile.exists()) {
      partitionTestFile = partitionTestFile.getParentFile();
    }

    long freeSize = 0;

    if (partitionTestFile != null) {
      StatFs stat = new StatFs(partitionTestFile.getAbsolutePath());

      final long availableBlocks = getAvailableBlocks(stat);

      final long blockSize = getBlockSize(stat);

      // Multiplies available blocks by block size. For example, 1000 free blocks of 4096 bytes
      // give 4,096,000 bytes. The result is 0 when no ancestor of the path exists.
      freeSize = availableBlocks * blockSize;
    }

    return freeSize;
  }

  public double getScreenDiagonalInches() {
    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
    // Converts pixels to inches using the physical dpi on each axis. For example, 1080 px at 440
    // xdpi is about 2.45 in and 1920 px at 440 ydpi is about 4.36 in, giving a diagonal of about
    // 5.0 in. Unlike getScreenWidth, this reads the current display metrics on every call.
    float widthInches = displayMetrics.widthPixels / displayMetrics.xdpi;
    float heightInches = displayMetrics.heightPixels / displayMetrics.ydpi;
    double diagonalInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

    return diagonalInches;
  }

  public int getScreenHeight() {
    return screenSize.y;
  }

  public int getScreenLayout() {
    // Masking keeps only the size bucket bits, so the result can be compared directly with the
    // SCREENLAYOUT_SIZE_* constants.
    return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
  }

  public int getScreenWidth() {
    return screenSize.x;
  }

  public boolean isDeviceRooted() {
    boolean isRooted = false;
    String[] checkPackageNames = { "com.noshufou.android.su",
                                   "com.noshufou.android.su.elite",
                                   "com.cih.game_cih",
                                   "com.cih.gamecih",
                                   "com.keramidas.TitaniumBackup",
                                   "com.keramidas.TitaniumBackupPro",
                                   "com.speedsoftware.rootexplorer",
                                   "com.koushikdutta.rommanager",
                                   "com.koushikdutta.rommanager.license",
                                   "com.koushikdutta.superuser",
                                   "com.qine.su",
                                   "eu.chainfire.supersu" };

    // Reports true as soon as any package from the fixed list is installed; the result only
    // reflects the presence of those packages.
    for (String packageName : checkPackageNames) {
      if (isPackageInstalled(packageName)) {
        isRooted = true;
        break;
      }
    }

    return isRooted;
  }

  public boolean isExternalStorageMounted() {
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  public boolean isGluDebug() {
    File externalStorageDirectory = Environment.getExternalStorageDirectory();
    File gameDebugFile = null;

    // Returns true only if the hidden marker file exists directly in the external storage root.
    if (externalStorageDirectory != null) {
      gameDebugFile = new File(externalStorageDirectory, ".gludebug");
      return gameDebugFile.exists();
    }

    return false;
  }

  public boolean isPackageInstalled(String packageName) {
    boolean isInstalled;
    PackageManager packageManager = context.getPackageManager();

    try {
      // Flags of 0 request only basic info; a NameNotFoundException is the sole signal that the
      // package is absent.
      packageManager.getPackageInfo(packageName, 0);

      isInstalled = true;
    } catch (PackageManager.NameNotFoundException e) {
      isInstalled = false;
    }

    return isInstalled;
  }

  /**
   * Sets the default locale and updates the configuration of the application resources.
   * 
   * @param language
   *            2 character ISO 639 language code
   * @param country
   *            optional 2 character ISO 3166-1 country code
   */
  public void setDeviceLocale(String language, String country) {
    logger.trace("setDeviceLocale({}, {})", language, country);

    Locale locale;
    // TextUtils.isEmpty treats both null and "" as absent, and either one produces a language-only
    // locale.
    if (!TextUtils.isEmpty(country)) {
      locale = new Locale(language, country);
    } else {
      locale = new Locale(language);
    }

    Resources res = context.getResources();
    // Changes the process-wide default, so later calls to getDeviceCountry, getDeviceLanguage and
    // any other Locale.getDefault users see the new value.
    Locale.setDefault(locale);
    Configuration config = new Configuration();
    config.locale = locale;
    res.updateConfiguration(config, res.getDisplayMetrics());
  }
}

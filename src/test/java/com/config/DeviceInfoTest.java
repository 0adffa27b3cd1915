/*
 * Checks DeviceInfo under Robolectric against one activity: screen size, advertising id, account
 * email, locale, root and debug detection, free space and the device-quality string. Device state
 * is arranged through Robolectric shadows and PlayServices before each call.
 */
package com.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import standin.PlayServices;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  private final DeviceInfo info = new DeviceInfo(new ActivityProvider() {
    @Override
    public Activity getActivity() {
      return activity;
    }
  });

  @Test
  public void readsDeviceValues() throws Exception {
    shadowOf(AccountManager.get(activity)).addAccount(new Account("player@mail.example", "com.google"));
    PackageInfo su = new PackageInfo();
    su.packageName = "eu.chainfire.supersu";
    // False before the package named eu.chainfire.supersu is installed, and true afterwards.
    assertFalse(info.isDeviceRooted());
    shadowOf(activity.getPackageManager()).installPackage(su);
    // A .gludebug file at the external storage root turns isGluDebug on.
    new File(Environment.getExternalStorageDirectory(), ".gludebug").createNewFile();
    info.setDeviceLocale("fr", "CA");

    assertTrue(info.getScreenWidth() > 0 && info.getScreenHeight() > 0);
    // Without PlayServices data the advertising id is empty and the opt-out flag is false.
    assertEquals("", info.getAdvertisingId());
    assertFalse(info.getAdvertisingIdOptOutFlag());
    assertEquals("player@mail.example", info.getAccountEmail());
    assertEquals("CA", info.getDeviceCountry());
    assertEquals("fr", info.getDeviceLanguage());
    assertTrue(info.isDeviceRooted());
    assertTrue(info.isGluDebug());
    assertEquals("3,false", info.getDeviceQualityAsString("dev", "model", 8, 1080, 1920));
  }

  @Test
  public void advertisingIdComesFromPlayServices() {
    // The id and opt-out flag registered here are cleared in finally, so later tests see none.
    PlayServices.advertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", true);
    try {
      DeviceInfo withPlayServices = new DeviceInfo(() -> activity);
      assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", withPlayServices.getAdvertisingId());
      assertTrue(withPlayServices.getAdvertisingIdOptOutFlag());
    } finally {
      PlayServices.clear();
    }
  }

  @Test
  public void freeSpaceWalksUpToAnExistingDirectory() {
    File files = activity.getFilesDir();
    ShadowStatFs.registerStats(files, 100, 50, 5);
    ShadowStatFs.registerStats(new File(files, "missing"), 100, 50, 7);

    // Neither missing nor missing/deeper exists on disk, so the lookup climbs to the files
    // directory. It uses that directory's 5 available blocks times ShadowStatFs's 4096-byte block
    // size and ignores the 7 registered for missing.
    assertEquals(5 * 4096L, info.getFreeSpace(new File(files, "missing/deeper").getPath()));
  }

  @Test
  public void deviceQualityTakesTheLowerRatingAndFlagsMissingInputs() {
    assertEquals(2, DeviceQuality.evaluate("dev", "model", 4, new Point(1080, 1920)).quality);
    assertEquals(1, DeviceQuality.evaluate("dev", "model", 8, new Point(480, 800)).quality);
    // The string is rating,flag: 720×1280 rates 2 with no flag, while a 0×0 screen still rates 3
    // but sets the flag, as do an empty device and a null model.
    assertEquals("2,false", info.getDeviceQualityAsString("dev", "model", 8, 720, 1280));
    assertEquals("3,true", info.getDeviceQualityAsString("dev", "model", 8, 0, 0));
    assertEquals("1,true", info.getDeviceQualityAsString("", null, 2, 1080, 1920));
  }
}

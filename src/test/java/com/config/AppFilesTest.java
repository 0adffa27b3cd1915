/*
 * Checks how AppFiles and ConfigLoader load the encrypted configuration files named for the app's
 * version code, properties-<vc>.dat and application-<vc>.conf, from the private files directory
 * and then the external one. Later sources merge over earlier ones key by key, and JSON null
 * survives as a null value. A file that parses as neither JSON nor properties is skipped, and
 * resolveVariants applies the variants kept under #meta.
 */
package com.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppFilesTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /** Writes text encrypted as ConfigLoader.decrypt expects it (its key and IV). */
  private void write(File dir, String name, String text) throws Exception {
    byte[] iv = {-5, 49, 4, -65, -56, -37, 77, -37, -69, -50, 44, 56, -25, -128, -42, 126};
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(iv));
    try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
      out.write(cipher.doFinal(text.getBytes("UTF-8")));
    }
  }

  @Test
  public void loadConfigMergesSourcesInOrder() throws Exception {
    int vc = AppFiles.getVersionCode(context);
    File files = AppFiles.getFilesDirectory(context);
    File external = AppFiles.getExternalFilesDirectory(context);
    write(files, "properties-" + vc + ".dat", "OBB_ENABLED=true\nOBB_MAIN_FILENAME=main.obb\n");
    write(files, "application-" + vc + ".conf", "{\"a\":{\"x\":1,\"y\":2},\"b\":\"files\",\"c\":[1,true]}");
    // The external file wins: a.y becomes 3 while a.x stays 1 from the files directory, b is
    // replaced, and c, absent there, is kept.
    write(external, "application-" + vc + ".conf", "{\"a\":{\"y\":3},\"b\":\"external\"}");

    Map<String, Object> config = AppFiles.loadConfig(context);

    assertEquals("main.obb", AppFiles.getMainObbFileName(config));
    // getObbFile resolves a name inside the app's OBB directory.
    assertEquals(new File(context.getObbDir(), "main.obb"), AppFiles.getObbFile(context, "main.obb"));
    JSONObject json = new JSONObject(ConfigLoader.toJson(config));
    assertEquals("{\"x\":1,\"y\":3}", json.getJSONObject("a").toString());
    assertEquals("external", json.getString("b"));
    assertEquals("[1,true]", json.getJSONArray("c").toString());
  }

  @Test
  public void aJsonNullLoadsAsANullValue() throws Exception {
    int vc = AppFiles.getVersionCode(context);
    write(AppFiles.getFilesDirectory(context), "application-" + vc + ".conf", "{\"a\":null,\"b\":{\"c\":null},\"d\":[null,1]}");

    Map<String, Object> config = AppFiles.loadConfig(context);

    assertTrue(config.containsKey("a"));
    // A JSON null gives a key mapped to null rather than a missing key, and toJson writes it back
    // as null, inside objects and arrays alike.
    assertNull(config.get("a"));
    assertEquals("{\"a\":null,\"b\":{\"c\":null},\"d\":[null,1]}", ConfigLoader.toJson(config));
  }

  @Test
  public void configThatIsNeitherJsonNorPropertiesIsSkipped() throws Exception {
    int vc = AppFiles.getVersionCode(context);
    write(AppFiles.getFilesDirectory(context), "properties-" + vc + ".dat", "OBB_ENABLED=true\n");
    write(AppFiles.getExternalFilesDirectory(context), "properties-" + vc + ".dat", "bad=\\uZZZZ");
    write(AppFiles.getFilesDirectory(context), "application-" + vc + ".conf", "{\"b\":1}");

    Map<String, Object> config = AppFiles.loadConfig(context);

    assertEquals("true", ConfigLoader.getProperties(config).get("OBB_ENABLED"));
    assertFalse(ConfigLoader.getProperties(config).containsKey("bad"));
    // OBB_ENABLED alone gives no main OBB name.
    assertNull(AppFiles.getMainObbFileName(config));
  }

  @Test
  public void resolveVariantsAppliesEveryMatchingVariantFewestFlagsFirst() throws Exception {
    Map<String, Object> config = ConfigLoader.parseJsonObject("{\"speed\":1,\"name\":\"base\",\"#meta\":{\"variants\":{"
        + "\"hd+tablet\":{\"speed\":3},\"hd\":{\"speed\":2,\"name\":\"hd\"},\"phone\":{\"speed\":9},"
        + "\"tablet\":{\"#meta\":{\"variants\":{\"hd\":{\"deep\":true}}}}}}}");

    // With the flags tablet and hd, the variants hd, tablet and hd+tablet match and phone does
    // not. One-flag variants go first, so hd sets speed 2 and name hd, and then hd+tablet sets
    // speed 3.
    Map<String, Object> both = ConfigLoader.resolveVariants(config, Arrays.asList("tablet", "hd"));
    Map<String, Object> none = ConfigLoader.resolveVariants(config, Collections.<String>emptyList());

    // The three keys are speed, name and deep; deep comes from the variant nested in tablet's own
    // #meta, and #meta itself is dropped.
    assertEquals(3, both.size());
    assertEquals(3, both.get("speed"));
    assertEquals("hd", both.get("name"));
    assertEquals(true, both.get("deep"));
    // With no flags only the base values remain.
    assertEquals(1, none.get("speed"));
    assertFalse(none.containsKey("#meta"));
  }
}

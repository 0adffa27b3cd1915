/*
 * Finds the app's APK and OBB expansion files and builds the ordered list of config sources that
 * ConfigLoader.load reads and merges. loadConfig takes the package versionCode and builds six
 * candidate URIs: a raw resource, properties-<version>.dat in the internal and external files
 * directories, an asset, then application-<version>.conf in the same two directories.
 * ConfigLoader.merge lets later sources override earlier ones, so this order sets precedence. OBB
 * paths depend on the SDK level: Honeycomb and later use Context.getObbDir, older devices use
 * Android/obb/<package> on external storage.
 */
package com.config;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AppFiles {
	public static File getSourceApk(Context context) {
		ApplicationInfo info = context.getApplicationInfo();
		// A null sourceDir gives null rather than a File for an empty path.
		return info.sourceDir != null ? new File(info.sourceDir) : null;
	}

	public static File getObbFile(Context context, String name) {
		// A null name returns null without resolving any OBB directory.
		return name != null ? resolveObbFile(context, name) : null;
	}

	public static String getMainObbFileName(Map<String, Object> config) {
		Map<String, String> properties = ConfigLoader.getProperties(config);
		// Matches only the exact, case-sensitive string "true"; a config without a properties
		// section yields an empty map here, so the result is null.
		return TextUtils.equals(Utils.get(properties, "OBB_ENABLED"), "true")
				? Utils.get(properties, "OBB_MAIN_FILENAME") : null;
	}

	private static List<Uri> getConfigSources(Context context, int version) {
		// Example: versionCode 42 gives "application-42.conf" and "properties-42.dat";
		// Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
		String sourceName = String.format(Locale.ENGLISH, "application-%d.conf", version);
		String propertiesName = String.format(Locale.ENGLISH, "properties-%d.dat", version);

		File filesDir = getFilesDirectory(context);
		// getExternalFilesDir returns null when external storage is unavailable; those candidates
		// are then left out rather than added with a null parent.
		File externalFilesDir = getExternalFilesDirectory(context);
		List<Uri> result = new ArrayList<>();

		// Order is precedence: merge applies each later source over the earlier ones, so external
		// files beat internal files, which beat the bundled resource and asset.
		result.add(Uri.parse("res:///raw/properties"));
		if (filesDir != null) result.add(Uri.fromFile(new File(filesDir, propertiesName)));
		if (externalFilesDir != null) result.add(Uri.fromFile(new File(externalFilesDir, propertiesName)));

		result.add(Uri.parse("assets:///application.conf"));
		if (filesDir != null) result.add(Uri.fromFile(new File(filesDir, sourceName)));
		if (externalFilesDir != null) result.add(Uri.fromFile(new File(externalFilesDir, sourceName)));

		return result;
	}

	public static File getFilesDirectory(Context context) {
		return context.getFilesDir();
	}

	private static File resolveObbFile(Context context, String obbName) {
		// getObbDirectory needs Honeycomb, so it is reached only behind this SDK check.
		File obbDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				? getObbDirectory(context) : getLegacyObbDirectory(context);
		return new File(obbDir, obbName);
	}

	public static File getExternalFilesDirectory(Context context) {
		return context.getExternalFilesDir(null);
	}

	public static Map<String, Object> loadConfig(Context context) {
		return ConfigLoader.load(context, getConfigSources(context, getVersionCode(context)));
	}

	public static int getVersionCode(Context context) {
		try {
			// A NameNotFoundException is rethrown unchecked through Utils.propagate, so callers
			// get a RuntimeException rather than a checked exception.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			throw Utils.propagate(e);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static File getObbDirectory(Context context) {
		return context.getObbDir();
	}

	private static File getLegacyObbDirectory(Context context) {
		// Pre-Honeycomb layout: <external storage>/Android/obb/<package name>.
		File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb");
		return new File(obbDir, context.getPackageName());
	}
}

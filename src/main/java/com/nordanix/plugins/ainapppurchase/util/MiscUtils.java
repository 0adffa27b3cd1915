package com.nordanix.plugins.ainapppurchase.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.nordanix.plugins.ainapppurchase.InAppPurchaseType;

public class MiscUtils {

	/**
	 * Turns the generic in-app type into its managed or unmanaged form; other types stay as they
	 * are.
	 */
	public static InAppPurchaseType adjustType(InAppPurchaseType type, boolean managed) {
		// Only the generic type changes; a type that is already managed or unmanaged comes back
		// unchanged whatever managed says.
		if (type == InAppPurchaseType.INAPPPURCHASE) {
			return managed ? InAppPurchaseType.INAPPPURCHASE_MANAGED
				: InAppPurchaseType.INAPPPURCHASE_UNMANAGED;
		}
		return type;
	}

	public static void openUrl(Activity activity, Uri uri) {
		// With no app able to handle the uri, startActivity throws ActivityNotFoundException to
		// the caller.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}
}

/*
 * Static accessors that read fields from an INativeAd and hand them to Unity with nulls replaced,
 * strings through Common.str and images through nonNullNativeImage.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.nativeads.INativeAd;
import com.nordanix.plugins.aads.nativeads.NativeImage;
import com.nordanix.plugins.asocial.util.Common;

public class UnityNativeAdHelper {

    /**
     * Converts any null strings returned by the native ad to an empty string, and null images to an empty image.
     * 
     */

    public static String getBody(final INativeAd nativeAd) {
        // Every getter dereferences nativeAd directly, so a null ad throws NullPointerException
        // rather than yielding empty values.
        return Common.str(nativeAd.getBody());
    }

    public static String getCallToAction(final INativeAd nativeAd) {
        return Common.str(nativeAd.getCallToAction());
    }

    public static NativeImage getCoverImage(final INativeAd nativeAd) {
        return nonNullNativeImage(nativeAd.getCoverImage());
    }

    public static NativeImage getIcon(final INativeAd nativeAd) {
        return nonNullNativeImage(nativeAd.getIcon());
    }

    public static String getPlacement(final INativeAd nativeAd) {
        return Common.str(nativeAd.getPlacement());
    }

    public static NativeImage getPrivacyInformationIcon(final INativeAd nativeAd) {
        return nonNullNativeImage(nativeAd.getPrivacyInformationIcon());
    }

    public static String getPrivacyInformationIconLinkUrl(final INativeAd nativeAd) {
        return Common.str(nativeAd.getPrivacyInformationIconLinkUrl());
    }

    public static String getSubtitle(final INativeAd nativeAd) {
        return Common.str(nativeAd.getSubtitle());
    }

    public static String getTitle(final INativeAd nativeAd) {
        return Common.str(nativeAd.getTitle());
    }

    private static NativeImage nonNullNativeImage(final NativeImage nativeImage) {
        // A null image becomes a new placeholder built from an empty string and two zeros; a new
        // object is created for every null, so two placeholders are never the same instance.
        return (nativeImage == null) ? new NativeImage("", 0, 0) : nativeImage;
    }

}

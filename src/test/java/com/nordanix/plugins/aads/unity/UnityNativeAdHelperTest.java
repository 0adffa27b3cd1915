/*
 * Checks that UnityNativeAdHelper turns null fields of an INativeAd into empty values and passes
 * non-null values through unchanged. Each ad is a dynamic proxy that answers every method with one
 * given value.
 */
package com.nordanix.plugins.aads.unity;

import com.nordanix.plugins.aads.nativeads.INativeAd;
import com.nordanix.plugins.aads.nativeads.NativeImage;

import org.junit.Test;

import java.lang.reflect.Proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class UnityNativeAdHelperTest {
    /**
     * Every method returns value when its return type accepts it, and null otherwise; ad("Play")
     * therefore answers "Play" to each String getter.
     */
    private static INativeAd ad(final Object value) {
        return (INativeAd) Proxy.newProxyInstance(INativeAd.class.getClassLoader(), new Class<?>[] {INativeAd.class},
                (self, method, args) -> method.getReturnType().isInstance(value) ? value : null);
    }

    @Test
    public void nullsBecomeEmptyValues() {
        INativeAd empty = ad(null);
        assertEquals("", UnityNativeAdHelper.getTitle(empty));
        assertEquals("", UnityNativeAdHelper.getBody(empty));
        assertEquals("", UnityNativeAdHelper.getPrivacyInformationIconLinkUrl(empty));
        NativeImage icon = UnityNativeAdHelper.getIcon(empty);
        assertEquals("", icon.url);
        // The fallback icon has an empty URL, and the sum checks that it also carries no size.
        assertEquals(0, icon.width + icon.height);

        NativeImage image = new NativeImage("http://127.0.0.1/cover.png", 300, 200);
        // assertSame requires the very object the ad returned, not an equal copy.
        assertSame(image, UnityNativeAdHelper.getCoverImage(ad(image)));
        assertEquals("Play", UnityNativeAdHelper.getCallToAction(ad("Play")));
    }
}

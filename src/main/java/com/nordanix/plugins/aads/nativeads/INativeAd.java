package com.nordanix.plugins.aads.nativeads;

/** A native ad's parts; any of them may be null. */
public interface INativeAd {
    String getBody();

    String getCallToAction();

    NativeImage getCoverImage();

    NativeImage getIcon();

    String getPlacement();

    NativeImage getPrivacyInformationIcon();

    String getPrivacyInformationIconLinkUrl();

    String getSubtitle();

    String getTitle();
}

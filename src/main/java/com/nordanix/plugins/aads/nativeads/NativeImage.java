package com.nordanix.plugins.aads.nativeads;

/** An image of a native ad: its URL and size in pixels. */
public class NativeImage {
    public final String url;
    public final int width;
    public final int height;

    /**
     * The width and height are stored as given; nothing is checked.
     */
    public NativeImage(final String url, final int width, final int height) {
        this.url = url;
        this.width = width;
        this.height = height;
    }
}

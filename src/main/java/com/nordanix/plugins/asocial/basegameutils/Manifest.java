package com.nordanix.plugins.asocial.basegameutils;

/**
 * Minimal wrapper class for the merged AndroidManifest.xml.
 */
public final class Manifest {
    /**
     * Holds the app-specific permission name as a compile-time constant so code can refer to it
     * without the manifest.
     */
    public static final class permission {
        public static final String C2D_MESSAGE = "com.nordanix.contractkiller3.permission.C2D_MESSAGE";
    }
}

/*
 * Exposes the package's C2D_MESSAGE permission name as a string constant for code to reference.
 */
package com.nordanix.contractkiller3;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.nordanix.contractkiller3.permission.C2D_MESSAGE";
    }
}

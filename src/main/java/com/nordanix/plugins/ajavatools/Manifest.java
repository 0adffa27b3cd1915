/*
 * Holds a permission name as a string constant nested under permission.
 */
package com.nordanix.plugins.ajavatools;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.nordanix.contractkiller3.permission.C2D_MESSAGE";
	}
}

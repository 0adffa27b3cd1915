/*
 * Single-method callback that passes a user identifier string on.
 */
package com.nordanix.plugins.gluanalytics;

public interface IUserIdentifierSetter {

	void setUserIdentifier(String value);

}

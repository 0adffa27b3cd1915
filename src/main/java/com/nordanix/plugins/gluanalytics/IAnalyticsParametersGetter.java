/*
 * Supplies the application name, device identifier and environment strings for analytics.
 */
package com.nordanix.plugins.gluanalytics;

public interface IAnalyticsParametersGetter {

	String getAnalyticsApplicationName();

	String getAnalyticsDeviceIdentifier();

	String getAnalyticsEnvironment();

}

package com.nordanix.plugins.gluanalytics;

import java.util.Map;

/**
 * The event API used by callers; the st1–st3, value and level arguments may be null and are then
 * left out of the record.
 */
public interface IAnalytics {

	void logEvent(String name, String st1, String st2, String st3, Integer value, Integer level,
			Map<String, ? extends Object> parameters);

	void startSession(boolean doLogAppStart);

	void stopSession();

	void trackRevenueInUsd(double usd, String st1, String st2, String st3, Map<String, ? extends Object> extra);

}

/*
 * Converts dollars to whole cents, rounding half up for positive amounts (0.125 gives 13), and
 * back.
 */
package com.nordanix.plugins.gluanalytics.util;

public class Conversion {

    public static int usdToCents(double usd) {
        return (int)((usd * 100) + 0.5);
    }

    public static double centsToUsd(int cents) {
        return cents * 0.01;
    }
}

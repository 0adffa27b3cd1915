package com.nordanix.plugins.asocial.playgameservices;

/**
 * The signed-in player's stats as Play Games loaded them.
 */
public class GamerStats {
    /**
     * Filled once, when sign-in succeeds, and not updated afterwards.
     */
    public float averageSessionLength;
    public float churnProbability;
    public int daysSinceLastPlayed;
    public int numberOfPurchases;
    public int numberOfSessions;
    public float sessionPercentile;
    public float spendPercentile;
    public float spendProbability;
}

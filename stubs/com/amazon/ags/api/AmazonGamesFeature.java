// Stand-in for the GameCircle features (com.amazon.ags.api.AmazonGamesFeature).
package com.amazon.ags.api;

/**
 * No Whispersync here, unlike GameCircle's own enum.
 */
public enum AmazonGamesFeature {
    Achievements, Leaderboards
}

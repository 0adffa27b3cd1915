// Stand-in for the GameCircle leaderboard filters (com.amazon.ags.constants.LeaderboardFilter).
package com.amazon.ags.constants;

public enum LeaderboardFilter {
    FRIENDS_ALL_TIME, GLOBAL_ALL_TIME, GLOBAL_DAY, GLOBAL_WEEK
}

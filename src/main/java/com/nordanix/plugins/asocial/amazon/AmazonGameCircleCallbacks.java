package com.nordanix.plugins.asocial.amazon;

import com.nordanix.plugins.asocial.SocialUser;

/**
 * Results of the GameCircle calls, handed in by the caller (Unity's C#) through
 * AmazonGameCircleGlu.Init.
 */
public interface AmazonGameCircleCallbacks
{
    void onAmazonGamesClientServiceReady(boolean ready);

    void onGetAchivementPercentileComplete(float progress);

    void onAchievementHiddenComplete(boolean hidden);

    void onAchievementUnlockedComplete(boolean unlocked);

    /** "achievementId|true" or "achievementId|false". */
    void onUpdateProgressComplete(String idAndResult);

    /** "leaderboardId|true" or "leaderboardId|false". */
    void onSubmitScoreComplete(String idAndResult);

    /**
     * The leaderboard id lets the game match each rank or score to its query when several are
     * outstanding.
     */
    void onGetLBRankComplete(String leaderboardId, int rank);

    void onGetLBScoreComplete(String leaderboardId, long score);

    /** count entries are then read through AmazonGameCircleGlu's getLeaderboard* index getters. */
    void onLeaderboardRetrievedSuccessfully(String leaderboardId, String filter, int count);

    void onLeaderboardRetrievalFailed(String leaderboardId, String error);

    /** An empty user when the player can't be had. */
    void onPlayerInfoRetrievalComplete(SocialUser player);
}

package com.nordanix.plugins.asocial.playgameservices;

/**
 * What PlayGameServicesImpl reports to the game. Unity's side is UnityPlayGameServicesCallbacks.
 */
public interface PlayGameServicesCallbacks {

    void onConnectedToPGS();

    void onConnectionFailedToPGS();

    void onDisconnectedFromPGS();

    void onAchievementsRetrievalComplete();

    void onGamerStatsLoaded(GamerStats gamerStats);

    void onGamerStatsLoadFailed(Throwable t);

    /** localData is the device's copy and serverData the service's, both as UTF-8 text. */
    void onCloudConflict(int status, String key, String localData, String serverData);

    /**
     * localData is the last save this device knew. It is null, with version 0, when nothing has
     * been loaded or saved yet.
     */
    void onCloudLoadNetworkError(int status, int version, byte[] localData);

    void onCloudLoadSuccess(int status, int version, byte[] data);

    void onCloudLoadSuccessPostConflictResolution(int status, int version, byte[] data);

    void onCloudPushSuccess(int status, int version, byte[] data);

    /**
     * Also sent straight away when a cloud call is made while the client is not connected.
     */
    void onCloudReconnectRequired(int status, int version, byte[] localData);

    /** giftIds is the request's payload: a serialized String[]. */
    void onGiftAccepted(byte[] giftIds, String giftCategory);

    /**
     * itemIds is the request's payload, serialized the same way as giftIds.
     */
    void onWishAccepted(byte[] itemIds, String itemCategory);

    void onNewGiftsReceived();

    void onNewWishesReceived();

    /**
     * The scores are then read through the count and index getters for this leaderboard id.
     */
    void onLeaderboardScoresRetrievalComplete(String leaderboardId, int statusCode);

    void onLeaderboardScoresRetrievalFailed(int status);

    void onPlayerLeaderboardScoreRetrieved(String leaderboardId, long score);

    void onQuestCompleted(String id, String name, String initiativeId, String description);

    void onQuestRewardClaimed();

    void onQuestRewardPreviouslyClaimed();

    void onQuestsLoaded(int numberOfQuests);
}

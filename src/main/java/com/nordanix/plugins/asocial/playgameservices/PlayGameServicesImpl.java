/*
 * Keeps the Play Games state that the game reads through the getters: achievements, the scores per
 * leaderboard, open gifts and wishes, accepted requests, and the last cloud save with its version.
 * Results arrive asynchronously through the library's result callbacks. These fill the maps and
 * fields before the matching PlayGameServicesCallbacks method fires, so the game reads the getters
 * after the callback. setPlatformEnvironmentAndCallbacks must run before Init, and Init before any
 * call that uses the client. A sign-in success from GameHelper starts the loads of requests,
 * quests and player stats.
 */
package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.basegameutils.GameHelper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Games.Achievement;
import com.google.android.gms.games.Games.GameRequest;
import com.google.android.gms.games.Games.LeaderboardScore;
import com.google.android.gms.games.Games.Loaded;
import com.google.android.gms.games.Games.PlayerStats;
import com.google.android.gms.games.Games.Quest;
import com.google.android.gms.games.Games.Snapshot;
import com.google.android.gms.games.Games.SnapshotResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Play Games handle behind PlayGameServicesGlu, on the client its GameHelper holds. It is called
 * on the UI thread and reports through PlayGameServicesCallbacks.
 * Ids: SubmitScore, UnlockAchievement, UpdateAchievement and GetAchievementProgress reach it resolved
 * from their resource names by PlayGameServicesGlu; the leaderboard queries take the service's
 * leaderboard id as the game passes it.
 */
class PlayGameServicesImpl implements GameHelper.GameHelperListener, Games.QuestUpdateListener {

    private static final Logger sLog = LoggerFactory.getLogger(PlayGameServicesImpl.class);
    /**
     * Name of the single snapshot that both load and save open; the open call is made with create
     * set, so the snapshot is made when absent.
     */
    static final String CLOUD_SAVE_NAME = "cloudSave";
    /**
     * Static and shared by every instance. activity() and every callback dereference these, so
     * setPlatformEnvironmentAndCallbacks must run first.
     */
    private static ASocialPlatformEnvironment sPlatformEnvironment;
    private static PlayGameServicesCallbacks sCallbacks;

    /**
     * Created by Init and null until then. isGoogleApiClientConnected, onStart, onStop and
     * onActivityResult allow for that; the other methods need Init to have run.
     */
    GameHelper mHelper;
    boolean hasDisplayedWarning = false;
    /**
     * Keyed by achievement id and replaced whole by each successful LoadAchievements; empty until
     * then.
     */
    private final Map<String, Achievement> mAchievements = new HashMap<>();
    /**
     * Keyed by the leaderboard id the game passed; each entry holds a copy of that leaderboard's
     * last successful load.
     */
    private final Map<String, List<LeaderboardScore>> mLeaderboards = new HashMap<>();
    /**
     * Insertion-ordered, so the id arrays come out in the order the service listed the requests.
     * Both new-request maps are replaced whole on each successful loadRequests.
     */
    private final Map<String, GameRequest> mNewGifts = new LinkedHashMap<>();
    private final Map<String, GameRequest> mNewWishes = new LinkedHashMap<>();
    /**
     * Requests the service accepted through accept, keyed by request id, in acceptance order.
     */
    private final Map<String, GameRequest> mPendingAccepted = new LinkedHashMap<>();
    /**
     * mCloudSave also holds the data just passed to saveToCloud before it is written. mConflict
     * holds the open result of an unresolved conflict until resolveConflict takes it.
     */
    private byte[] mCloudSave;
    private int mCloudVersion;
    private SnapshotResult mConflict;

    static void setPlatformEnvironmentAndCallbacks(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks callbacks) {
        sPlatformEnvironment = platformEnvironment;
        sCallbacks = callbacks;
    }

    private static Activity activity() {
        // Read on every call, so the activity current at that moment is used.
        return sPlatformEnvironment.getCurrentActivity();
    }

    private GoogleApiClient client() {
        return mHelper.getApiClient();
    }

    /** Connects at once only when the player signed in before (SignIn set GGS_AutoLogin). */
    private static boolean autoLogin() {
        return activity().getSharedPreferences(ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE).getBoolean(PlayGameServicesGlu.SHAREDPREF_KEY_PGS_LOGIN, false);
    }

    /**
     * Builds the helper on the current activity. clientsToUse is GameHelper's bit mask, e.g.
     * GameHelper.CLIENT_GAMES.
     */
    void Init(int clientsToUse) {
        mHelper = new GameHelper(activity(), clientsToUse);
        mHelper.setup(this);
        if (autoLogin()) {
            mHelper.connect();
        }
    }

    String getDescriptor() {
        return "PlayGameServices connected=" + isGoogleApiClientConnected() + " player=" + GetCurrentPlayerID();
    }

    boolean isGoogleApiClientConnected() {
        // Also false before Init.
        return mHelper != null && mHelper.isSignedIn();
    }

    void SignIn() {
        // The user-initiated path lets GameHelper show the sign-in screen. The outcome comes back
        // through onActivityResult and ends in onSignInSucceeded or onSignInFailed.
        mHelper.beginUserInitiatedSignIn();
    }

    void signOut() {
        // GameHelper.signOut does nothing when not connected, but the game is told of the
        // disconnection either way.
        mHelper.signOut();
        sCallbacks.onDisconnectedFromPGS();
    }

    @Override
    public void onSignInSucceeded() {
        // Registers for quest completions and starts three independent loads, whose callbacks can
        // arrive in any order.
        sCallbacks.onConnectedToPGS();
        Games.Quests.registerQuestUpdateListener(client(), this);
        loadRequests();
        Games.Quests.load(client()).setResultCallback(r -> {
            if (r.getStatus().isSuccess()) {
                // Only the count of loaded quests reaches the game.
                sCallbacks.onQuestsLoaded(r.get().size());
            } else {
                sLog.error("Quests not loaded, status {}", r.getStatus().getStatusCode());
            }
        });
        // false asks for the stats without forcing a reload.
        Games.Stats.loadPlayerStats(client(), false).setResultCallback(r -> {
            PlayerStats p = r.get();
            // Success is judged by the stats object rather than the status: a null object is
            // reported as a failure carrying the status code.
            if (p == null) {
                sCallbacks.onGamerStatsLoadFailed(new IllegalStateException("Player stats not loaded, status " + r.getStatus().getStatusCode()));
                return;
            }
            GamerStats stats = new GamerStats();
            stats.averageSessionLength = p.getAverageSessionLength();
            stats.churnProbability = p.getChurnProbability();
            stats.daysSinceLastPlayed = p.getDaysSinceLastPlayed();
            stats.numberOfPurchases = p.getNumberOfPurchases();
            stats.numberOfSessions = p.getNumberOfSessions();
            stats.sessionPercentile = p.getSessionPercentile();
            stats.spendPercentile = p.getSpendPercentile();
            stats.spendProbability = p.getSpendProbability();
            sCallbacks.onGamerStatsLoaded(stats);
        });
    }

    @Override
    public void onSignInFailed() {
        sCallbacks.onConnectionFailedToPGS();
    }

    void onStart() {
        // Reconnects on start only under the same auto-login rule as Init, so a player who never
        // signed in is not connected silently.
        if (mHelper != null && autoLogin()) {
            mHelper.connect();
        }
    }

    void onStop() {
        if (mHelper != null) {
            mHelper.onStop();
        }
    }

    void onResume() {
        // Requests are reloaded on each resume while connected, so the new-gift and new-wish maps
        // are refreshed.
        if (isGoogleApiClientConnected()) {
            loadRequests();
        }
    }

    void onDestroy() {
        onStop();
    }

    void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (mHelper == null) {
            return;
        }
        // The helper sees every result first, which is how RC_RESOLVE completes sign-in. An inbox
        // result then accepts each request the player chose there, with one acceptRequest call
        // each.
        mHelper.onActivityResult(requestCode, responseCode, intent);
        if (requestCode == ASocial.RC_SHOW_INBOX && responseCode == Activity.RESULT_OK) {
            for (GameRequest request : Games.Requests.getGameRequestsFromInboxResponse(intent)) {
                accept(request);
            }
        } else if (requestCode == ASocial.RC_SEND_GIFT_CODE || requestCode == ASocial.RC_SEND_REQUEST_CODE) {
            sLog.debug("Request sending closed with {}", responseCode);
        }
    }

    // Achievements: amounts and progress are percentages of the achievement's steps.
    void UpdateAchievement(String achievementName, float amount) {
        // An achievement not yet loaded is treated as non-incremental. For an incremental one the
        // percentage becomes steps: amount 50 on 10 total steps gives round(50 * 10 / 100) = 5.
        // Otherwise only 100 or more unlocks, and anything below does nothing.
        Achievement a = mAchievements.get(achievementName);
        if (a != null && a.getType() == Achievement.TYPE_INCREMENTAL) {
            Games.Achievements.setSteps(client(), achievementName, Math.round(amount * a.getTotalSteps() / 100f));
        } else if (amount >= 100f) {
            Games.Achievements.unlock(client(), achievementName);
        }
    }

    void LoadAchievements() {
        // true forces a reload from the service. A failed load keeps the previous map and sends no
        // callback.
        Games.Achievements.load(client(), true).setResultCallback(r -> {
            if (!r.getStatus().isSuccess()) {
                sLog.error("Achievements not loaded, status {}", r.getStatus().getStatusCode());
                return;
            }
            mAchievements.clear();
            for (Achievement a : r.get()) {
                mAchievements.put(a.getAchievementId(), a);
            }
            sCallbacks.onAchievementsRetrievalComplete();
        });
    }

    /**
     * Unknown ids give 0. An unlocked achievement gives 100 whatever its type. An incremental one
     * gives its share of steps, e.g. 3 of 8 steps is 37.5, and a locked standard one gives 0.
     */
    float GetAchievementProgress(String achievementName) {
        Achievement a = mAchievements.get(achievementName);
        if (a == null) {
            return 0f;
        }
        if (a.getState() == Achievement.STATE_UNLOCKED) {
            return 100f;
        }
        return a.getType() == Achievement.TYPE_INCREMENTAL ? 100f * a.getCurrentSteps() / a.getTotalSteps() : 0f;
    }

    void onShowAchievementsRequested() {
        // RC_UNUSED: onActivityResult takes no action on the result of the achievements or
        // leaderboards screens.
        activity().startActivityForResult(Games.Achievements.getAchievementsIntent(client()), ASocial.RC_UNUSED);
    }

    void onShowLeaderboardsRequested() {
        activity().startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(client()), ASocial.RC_UNUSED);
    }

    // Leaderboards: the loaded scores are kept per leaderboard for the count and info getters.
    void LoadTopScores(String leaderboardId, int scoreCollection, int timeFrame, int maxResults) {
        // The game passes collection before time frame, while the library call takes the time span
        // first, hence the swapped order here.
        keepScores(leaderboardId, Games.Leaderboards.loadTopScores(client(), leaderboardId, timeFrame, scoreCollection, maxResults));
    }

    void PlayerCenteredScores(String leaderboardId, int scoreCollection, int timeFrame, int maxResults) {
        keepScores(leaderboardId, Games.Leaderboards.loadPlayerCenteredScores(client(), leaderboardId, timeFrame, scoreCollection, maxResults));
    }

    /**
     * On success, replaces the kept list for this leaderboard with a copy of the loaded scores. A
     * failure keeps the old list and reports only the status, without the leaderboard id.
     */
    private void keepScores(final String leaderboardId, PendingResult<Loaded<List<LeaderboardScore>>> pending) {
        pending.setResultCallback(r -> {
            int status = r.getStatus().getStatusCode();
            if (r.getStatus().isSuccess()) {
                mLeaderboards.put(leaderboardId, new ArrayList<>(r.get()));
                sCallbacks.onLeaderboardScoresRetrievalComplete(leaderboardId, status);
            } else {
                sCallbacks.onLeaderboardScoresRetrievalFailed(status);
            }
        });
    }

    /** Reports -1 when the player has no score on the leaderboard. */
    void LoadPlayerLeaderboardScore(final String leaderboardId, int scoreNumber, int scoreTimeSpan) {
        // Failures share onLeaderboardScoresRetrievalFailed with the list loads, so the game can't
        // tell the two apart by callback.
        Games.Leaderboards.loadCurrentPlayerLeaderboardScore(client(), leaderboardId, scoreTimeSpan, scoreNumber).setResultCallback(r -> {
            if (r.getStatus().isSuccess()) {
                sCallbacks.onPlayerLeaderboardScoreRetrieved(leaderboardId, r.get() == null ? -1 : r.get().getRawScore());
            } else {
                sCallbacks.onLeaderboardScoresRetrievalFailed(r.getStatus().getStatusCode());
            }
        });
    }

    /** "rank|player name|score|player id" of the index-th loaded score, "" when there is none. */
    String GetLeaderboardInfoForIndex(String leaderboardId, int index) {
        // Reads only what keepScores stored; a leaderboard not loaded or an index out of range
        // gives "". Example: rank 1, holder "Player", raw score 1500 and id "p1" give
        // "1|Player|1500|p1".
        List<LeaderboardScore> scores = mLeaderboards.get(leaderboardId);
        if (scores == null || index < 0 || index >= scores.size()) {
            return "";
        }
        LeaderboardScore s = scores.get(index);
        return s.getRank() + "|" + s.getScoreHolder().getDisplayName() + "|" + s.getRawScore() + "|" + s.getScoreHolder().getPlayerId();
    }

    int GetCountForRetrievedLeaderboards(String leaderboardId) {
        // Zero until a load for this leaderboard has succeeded.
        List<LeaderboardScore> scores = mLeaderboards.get(leaderboardId);
        return scores == null ? 0 : scores.size();
    }

    String GetDisplayName() {
        Games.Player player = Games.Players.getCurrentPlayer(client());
        return player == null ? "" : player.getDisplayName();
    }

    String GetCurrentPlayerID() {
        // When not connected, "" is returned without asking the library.
        Games.Player player = isGoogleApiClientConnected() ? Games.Players.getCurrentPlayer(client()) : null;
        return player == null ? "" : player.getPlayerId();
    }

    // Cloud save: one saved game; on a conflict the game chooses through resolveConflict.
    void loadFromCloud() {
        // Offline, the game gets the last known version and data back with the reconnect status
        // instead of a load.
        if (!isGoogleApiClientConnected()) {
            sCallbacks.onCloudReconnectRequired(Games.STATUS_CLIENT_RECONNECT_REQUIRED, mCloudVersion, mCloudSave);
            return;
        }
        // Passing no data makes opened treat the result as a load.
        Games.Snapshots.open(client(), CLOUD_SAVE_NAME, true).setResultCallback(r -> opened(r, null, null));
    }

    /** The save holds gameData; gameDataValues and achievementGiftEntryID are not part of it. */
    void saveToCloud(final String dataName, final byte[] gameData, int[] gameDataValues, int gameDataValuesLength, int achievementGiftEntryID) {
        // Stored before the connection check, so the reconnect callback hands the new data back to
        // the game. Only dataName and gameData reach the snapshot, with dataName as the commit
        // description.
        mCloudSave = gameData;
        if (!isGoogleApiClientConnected()) {
            sCallbacks.onCloudReconnectRequired(Games.STATUS_CLIENT_RECONNECT_REQUIRED, mCloudVersion, mCloudSave);
            return;
        }
        Games.Snapshots.open(client(), CLOUD_SAVE_NAME, true).setResultCallback(r -> opened(r, dataName, gameData));
    }

    /**
     * Serves both load and save. A conflict parks the result for resolveConflict and sends both
     * copies as text, the conflicting one as local and the service's as server. A failed status
     * goes to cloudFailed, and a null toWrite loads the snapshot. Otherwise the bytes are written
     * and committed, and the committed snapshot is read back so the game gets the stored version.
     */
    private void opened(SnapshotResult r, String description, byte[] toWrite) {
        int status = r.getStatus().getStatusCode();
        if (status == Games.STATUS_SNAPSHOT_CONFLICT) {
            mConflict = r;
            sCallbacks.onCloudConflict(status, r.getConflictId(), text(r.getConflictingSnapshot()), text(r.getSnapshot()));
        } else if (!r.getStatus().isSuccess()) {
            cloudFailed(status);
        } else if (toWrite == null) {
            cloudLoaded(r.getSnapshot());
            sCallbacks.onCloudLoadSuccess(status, mCloudVersion, mCloudSave);
        } else {
            r.getSnapshot().writeBytes(toWrite);
            Games.Snapshots.commitAndClose(client(), r.getSnapshot(), description).setResultCallback(c -> {
                if (c.getStatus().isSuccess()) {
                    cloudLoaded(c.getSnapshot());
                    sCallbacks.onCloudPushSuccess(c.getStatus().getStatusCode(), mCloudVersion, mCloudSave);
                } else {
                    cloudFailed(c.getStatus().getStatusCode());
                }
            });
        }
    }

    void resolveConflict(boolean useLocal) {
        if (mConflict == null) {
            sLog.error("resolveConflict(), no cloud conflict to resolve");
            return;
        }
        // useLocal picks the conflicting snapshot, the one sent as local data in onCloudConflict.
        // mConflict is cleared before the call, so a second call logs an error instead of
        // resolving the same conflict again.
        Snapshot chosen = useLocal ? mConflict.getConflictingSnapshot() : mConflict.getSnapshot();
        String conflictId = mConflict.getConflictId();
        mConflict = null;
        Games.Snapshots.resolveConflict(client(), conflictId, chosen).setResultCallback(r -> {
            if (r.getStatus().isSuccess()) {
                cloudLoaded(r.getSnapshot());
                sCallbacks.onCloudLoadSuccessPostConflictResolution(r.getStatus().getStatusCode(), mCloudVersion, mCloudSave);
            } else {
                cloudFailed(r.getStatus().getStatusCode());
            }
        });
    }

    private void cloudLoaded(Snapshot snapshot) {
        // Data and version come from the same snapshot, so they always match each other.
        mCloudSave = snapshot.readFully();
        mCloudVersion = snapshot.getVersion();
    }

    private void cloudFailed(int status) {
        // Reconnect-required is reported and a connect is started without the sign-in screen. Any
        // other failure status is reported as a network error with the last known data.
        if (status == Games.STATUS_CLIENT_RECONNECT_REQUIRED) {
            sCallbacks.onCloudReconnectRequired(status, mCloudVersion, mCloudSave);
            mHelper.connect();
        } else {
            sCallbacks.onCloudLoadNetworkError(status, mCloudVersion, mCloudSave);
        }
    }

    private static String text(Snapshot snapshot) {
        return new String(snapshot.readFully(), StandardCharsets.UTF_8);
    }

    byte[] GetcloudSave() {
        return mCloudSave;
    }

    // Gifts (GameRequest.TYPE_GIFT) and wishes (TYPE_WISH): the payload is the serialized String[].
    void sendGiftingRequest(int giftIncentiveTypeId, String bundleID, String giftIncentiveText, String[] giftIncentiveDataObject, int numberOfTasks) {
        sLog.debug("sendGiftingRequest({}, {}, {}, {})", giftIncentiveTypeId, bundleID, giftIncentiveText, numberOfTasks);
        // Only TYPE_WISH makes a wish; every other type id sends a gift.
        boolean wish = giftIncentiveTypeId == GameRequest.TYPE_WISH;
        byte[] payload;
        try {
            // The String[] is written with Java serialization, the form that payload() reads back.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(giftIncentiveDataObject);
            out.close();
            payload = bytes.toByteArray();
        } catch (IOException e) {
            sLog.error("sendGiftingRequest(), payload not written", e);
            return;
        }
        Intent intent = Games.Requests.getSendIntent(client(), wish ? GameRequest.TYPE_WISH : GameRequest.TYPE_GIFT, payload, -1, giftIncentiveText);
        // The request code tells onActivityResult which kind of send screen closed.
        activity().startActivityForResult(intent, wish ? ASocial.RC_SEND_REQUEST_CODE : ASocial.RC_SEND_GIFT_CODE);
    }

    void viewGiftingInbox() {
        activity().startActivityForResult(Games.Requests.getInboxIntent(client()), ASocial.RC_SHOW_INBOX);
    }

    /** Keeps the open requests as the new gifts and wishes, and tells the game when one it has not had is among them. */
    private void loadRequests() {
        // A request counts as new when its id was not in the previous map. With {A} held, a load
        // of {A, B} fires onNewGiftsReceived, a load of {A} fires nothing, and a load of nothing
        // empties the map silently. Gifts and wishes are judged apart, so each callback fires at
        // most once per load.
        Games.Requests.loadRequests(client()).setResultCallback(r -> {
            if (!r.getStatus().isSuccess()) {
                sLog.error("Requests not loaded, status {}", r.getStatus().getStatusCode());
                return;
            }
            boolean newGift = false, newWish = false;
            Map<String, GameRequest> gifts = new LinkedHashMap<>(), wishes = new LinkedHashMap<>();
            for (GameRequest request : r.get()) {
                boolean wish = request.getType() == GameRequest.TYPE_WISH;
                (wish ? wishes : gifts).put(request.getRequestId(), request);
                newGift |= !wish && !mNewGifts.containsKey(request.getRequestId());
                newWish |= wish && !mNewWishes.containsKey(request.getRequestId());
            }
            mNewGifts.clear();
            mNewGifts.putAll(gifts);
            mNewWishes.clear();
            mNewWishes.putAll(wishes);
            if (newGift) {
                sCallbacks.onNewGiftsReceived();
            }
            if (newWish) {
                sCallbacks.onNewWishesReceived();
            }
        });
    }

    void acceptPendingRequest(String requestID) {
        // Gifts are searched first, then wishes; an id in neither is logged and dropped.
        GameRequest request = mNewGifts.containsKey(requestID) ? mNewGifts.get(requestID) : mNewWishes.get(requestID);
        if (request == null) {
            sLog.error("acceptPendingRequest(), no new request {}", requestID);
            return;
        }
        accept(request);
    }

    private void accept(final GameRequest request) {
        // The request moves from the new maps to mPendingAccepted only after the service accepts
        // it, so a failed accept leaves it listed as new. The game gets the raw serialized payload
        // bytes with the category "gift" or "wish".
        Games.Requests.acceptRequest(client(), request.getRequestId()).setResultCallback(status -> {
            if (!status.isSuccess()) {
                sLog.error("Request {} not accepted, status {}", request.getRequestId(), status.getStatusCode());
                return;
            }
            mNewGifts.remove(request.getRequestId());
            mNewWishes.remove(request.getRequestId());
            mPendingAccepted.put(request.getRequestId(), request);
            if (request.getType() == GameRequest.TYPE_WISH) {
                sCallbacks.onWishAccepted(request.getData(), "wish");
            } else {
                sCallbacks.onGiftAccepted(request.getData(), "gift");
            }
        });
    }

    /**
     * Reads the payload that sendGiftingRequest wrote. resolveClass admits only String[] and
     * String, so any other class in the stream fails the read. An unknown id, unreadable data or
     * an object that is not a String[] all give an empty array.
     */
    private static String[] payload(GameRequest request) {
        if (request == null) {
            return new String[0];
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(request.getData())) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!Arrays.asList("[Ljava.lang.String;", "java.lang.String").contains(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "Unexpected class in request payload");
                }
                return super.resolveClass(desc);
            }
        }) {
            return (String[]) in.readObject();
        } catch (Exception e) {
            sLog.error("Request payload not readable", e);
            return new String[0];
        }
    }

    private static String[] ids(Map<String, GameRequest> requests) {
        // Ids come in the map's insertion order; an empty map gives an empty array.
        return requests.keySet().toArray(new String[0]);
    }

    /**
     * These helpers give 0, "" or false for an id not in the map, so a stale id reads as a neutral
     * value.
     */
    private static long expiration(GameRequest r) {
        return r == null ? 0L : r.getExpirationTimestamp();
    }

    private static long creation(GameRequest r) {
        return r == null ? 0L : r.getCreationTimestamp();
    }

    private static String requestId(GameRequest r) {
        return r == null ? "" : r.getRequestId();
    }

    private static String senderId(GameRequest r) {
        return r == null ? "" : r.getSender().getPlayerId();
    }

    private static String senderName(GameRequest r) {
        return r == null ? "" : r.getSender().getDisplayName();
    }

    private static boolean consumed(GameRequest r) {
        return r != null && r.isConsumed();
    }

    private static int type(GameRequest r) {
        return r == null ? 0 : r.getType();
    }

    /**
     * Lookups by request id into the new gifts; the wish getters below do the same on the new
     * wishes.
     */
    String[] getNewGiftRequestIds() { return ids(mNewGifts); }
    long getNewGiftExpirationTimestampForRequestID(String id) { return expiration(mNewGifts.get(id)); }
    long getNewGiftCreationTimestampForRequestID(String id) { return creation(mNewGifts.get(id)); }
    String getNewGiftRequestRequestIdForRequestID(String id) { return requestId(mNewGifts.get(id)); }
    String getNewGiftRequestSenderPlayerIdForRequestID(String id) { return senderId(mNewGifts.get(id)); }
    String getNewGiftRequestSenderDisplayNameForRequestID(String id) { return senderName(mNewGifts.get(id)); }
    String[] getNewGiftRequestPayloadForRequestID(String id) { return payload(mNewGifts.get(id)); }
    boolean getNewGiftisConsumedForRequestID(String id) { return consumed(mNewGifts.get(id)); }
    int getNewGiftTypeForRequestID(String id) { return type(mNewGifts.get(id)); }

    String[] getNewWishRequestIds() { return ids(mNewWishes); }
    long getNewWishExpirationTimestampForRequestID(String id) { return expiration(mNewWishes.get(id)); }
    long getNewWishCreationTimestampForRequestID(String id) { return creation(mNewWishes.get(id)); }
    String getNewWishRequestRequestIdForRequestID(String id) { return requestId(mNewWishes.get(id)); }
    String getNewWishRequestSenderPlayerIdForRequestID(String id) { return senderId(mNewWishes.get(id)); }
    String getNewWishRequestSenderDisplayNameForRequestID(String id) { return senderName(mNewWishes.get(id)); }
    String[] getNewWishRequestPayloadForRequestID(String id) { return payload(mNewWishes.get(id)); }
    boolean getNewWishisConsumedForRequestID(String id) { return consumed(mNewWishes.get(id)); }
    int getNewWishTypeForRequestID(String id) { return type(mNewWishes.get(id)); }

    // The accepted requests, by request id, that the game has yet to hand out.
    String[] getPendingAcceptedRequestIds() { return ids(mPendingAccepted); }
    /**
     * These take a request id from getPendingAcceptedRequestIds, not a position.
     */
    long getPendingAcceptedRequestExpirationTimestampForIndex(String id) { return expiration(mPendingAccepted.get(id)); }
    long getPendingAcceptedRequestCreationTimestampForIndex(String id) { return creation(mPendingAccepted.get(id)); }
    String getPendingAcceptedRequestRequestIdForIndex(String id) { return requestId(mPendingAccepted.get(id)); }
    String getPendingAcceptedRequestSenderPlayerIdForIndex(String id) { return senderId(mPendingAccepted.get(id)); }
    String getPendingAcceptedRequestSenderDisplayNameForIndex(String id) { return senderName(mPendingAccepted.get(id)); }
    String[] getPendingAcceptedRequestPayloadForIndex(String id) { return payload(mPendingAccepted.get(id)); }
    boolean getPendingAcceptedRequestisConsumedForIndex(String id) { return consumed(mPendingAccepted.get(id)); }
    int getPendingAcceptedRequestTypeForIndex(String id) { return type(mPendingAccepted.get(id)); }

    // Quests: a completed quest is told to the game and its reward claimed.
    @Override
    public void onQuestCompleted(Quest quest) {
        // The milestone id is passed as the initiative id. The claim follows the report, and a
        // milestone claimed before gets its own callback; other claim failures are only logged.
        sCallbacks.onQuestCompleted(quest.getQuestId(), quest.getName(), quest.getMilestoneId(), quest.getDescription());
        Games.Quests.claim(client(), quest.getQuestId(), quest.getMilestoneId()).setResultCallback(status -> {
            if (status.isSuccess()) {
                sCallbacks.onQuestRewardClaimed();
            } else if (status.getStatusCode() == Games.STATUS_MILESTONE_CLAIMED_PREVIOUSLY) {
                sCallbacks.onQuestRewardPreviouslyClaimed();
            } else {
                sLog.error("Quest reward not claimed, status {}", status.getStatusCode());
            }
        });
    }
}

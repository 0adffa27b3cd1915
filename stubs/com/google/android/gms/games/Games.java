// Stand-in for Google Play services' games client (com.google.android.gms.games.Games and the parts of
// its players, leaderboards, achievements, requests, snapshots, quests and stats APIs that the Play
// Games plug-in calls). It answers from the games service's state in standin.PlayServices, on the main
// thread; PlayServices.status, when not 0, is the status every load answers with.
package com.google.android.gms.games;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import standin.PlayServices;

public final class Games {
    public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2, STATUS_NETWORK_ERROR_NO_DATA = 4,
            STATUS_SNAPSHOT_CONFLICT = 4004, STATUS_MILESTONE_CLAIMED_PREVIOUSLY = 8000;
    public static final Api<Object> API = new Api<Object>("Games.API", true);
    public static final PlayersApi Players = new PlayersApi();
    public static final LeaderboardsApi Leaderboards = new LeaderboardsApi();
    public static final AchievementsApi Achievements = new AchievementsApi();
    public static final RequestsApi Requests = new RequestsApi();
    public static final SnapshotsApi Snapshots = new SnapshotsApi();
    public static final QuestsApi Quests = new QuestsApi();
    public static final StatsApi Stats = new StatsApi();

    /**
     * Ignores the client and always answers status 0.
     */
    public static PendingResult<Status> signOut(GoogleApiClient client) {
        PlayServices.signedIn = false;
        return new PendingResult<Status>(new Status(0));
    }

    /** The answer to one load: its status and what was loaded (null on a failed load). */
    public static class Loaded<T> implements Result {
        private final Status status;
        private final T value;

        Loaded(T value) {
            status = new Status(PlayServices.status);
            this.value = PlayServices.status == 0 ? value : null;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public T get() {
            return value;
        }
    }

    private static <T> PendingResult<Loaded<T>> loaded(T value) {
        return new PendingResult<Loaded<T>>(new Loaded<T>(value));
    }

    public static class Player {
        private final String id, name;

        public Player(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getPlayerId() {
            return id;
        }

        public String getDisplayName() {
            return name;
        }
    }

    public static class PlayersApi {
        /**
         * The client is not checked, unlike Play services, which throws IllegalStateException when
         * it is not connected; here only PlayServices.signedIn decides whether a player or null
         * comes back.
         */
        public Player getCurrentPlayer(GoogleApiClient client) {
            return PlayServices.signedIn ? new Player(PlayServices.accountId, PlayServices.accountName) : null;
        }
    }

    public static class LeaderboardScore {
        private final long rank, score;
        private final Player holder;

        LeaderboardScore(long rank, long score, Player holder) {
            this.rank = rank;
            this.score = score;
            this.holder = holder;
        }

        public long getRank() {
            return rank;
        }

        public long getRawScore() {
            return score;
        }

        public Player getScoreHolder() {
            return holder;
        }
    }

    /** Time span and collection are taken but not told apart: each leaderboard keeps one best score a player. */
    public static class LeaderboardsApi {
        /**
         * A higher score always replaces a lower one, whereas Play services leaderboards can also
         * be ordered so that lower scores rank first.
         */
        public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
            Map<String, Long> scores = PlayServices.leaderboard(leaderboardId);
            Long best = scores.get(PlayServices.accountId);
            scores.put(PlayServices.accountId, best == null ? score : Math.max(best, score));
        }

        public PendingResult<Loaded<List<LeaderboardScore>>> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults) {
            List<LeaderboardScore> all = ranked(leaderboardId);
            return loaded(all.subList(0, Math.min(maxResults, all.size())));
        }

        public PendingResult<Loaded<List<LeaderboardScore>>> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults) {
            List<LeaderboardScore> all = ranked(leaderboardId);
            int at = 0;
            for (LeaderboardScore s : all) {
                at = s.holder.id.equals(PlayServices.accountId) ? (int) s.rank - 1 : at;
            }
            int from = Math.max(0, Math.min(at - maxResults / 2, all.size() - maxResults));
            return loaded(all.subList(from, Math.min(from + maxResults, all.size())));
        }

        public PendingResult<Loaded<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int collection) {
            LeaderboardScore mine = null;
            for (LeaderboardScore s : ranked(leaderboardId)) {
                mine = s.holder.id.equals(PlayServices.accountId) ? s : mine;
            }
            return loaded(mine);
        }

        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
        }

        private static List<LeaderboardScore> ranked(String leaderboardId) {
            List<Map.Entry<String, Long>> entries = new ArrayList<Map.Entry<String, Long>>(PlayServices.leaderboard(leaderboardId).entrySet());
            Collections.sort(entries, new Comparator<Map.Entry<String, Long>>() {
                @Override
                public int compare(Map.Entry<String, Long> a, Map.Entry<String, Long> b) {
                    return b.getValue().compareTo(a.getValue());
                }
            });
            List<LeaderboardScore> out = new ArrayList<LeaderboardScore>();
            for (Map.Entry<String, Long> e : entries) {
                out.add(new LeaderboardScore(out.size() + 1, e.getValue(), new Player(e.getKey(), PlayServices.players.get(e.getKey()))));
            }
            return out;
        }
    }

    public static class Achievement {
        public static final int TYPE_STANDARD = 0, TYPE_INCREMENTAL = 1, STATE_UNLOCKED = 0, STATE_REVEALED = 1;
        private final String id;
        private final int steps, totalSteps;
        private final boolean unlocked;

        Achievement(String id, int[] state) {
            this.id = id;
            steps = state[0];
            totalSteps = state[1];
            unlocked = state[2] != 0;
        }

        public String getAchievementId() {
            return id;
        }

        public int getType() {
            return totalSteps > 0 ? TYPE_INCREMENTAL : TYPE_STANDARD;
        }

        public int getState() {
            // Nothing is ever hidden: an achievement that is not unlocked reports STATE_REVEALED,
            // while Play services also has STATE_HIDDEN.
            return unlocked ? STATE_UNLOCKED : STATE_REVEALED;
        }

        public int getCurrentSteps() {
            return steps;
        }

        public int getTotalSteps() {
            return totalSteps;
        }
    }

    /** Each achievement is {steps, total steps (0 for a standard one), unlocked} in PlayServices.achievements. */
    public static class AchievementsApi {
        public void unlock(GoogleApiClient client, String id) {
            int[] state = PlayServices.achievements.get(id);
            if (state != null) {
                state[2] = 1;
            }
        }

        public void setSteps(GoogleApiClient client, String id, int steps) {
            int[] state = PlayServices.achievements.get(id);
            if (state != null && steps > state[0]) {
                state[0] = Math.min(steps, state[1]);
                state[2] = state[0] == state[1] ? 1 : 0;
            }
        }

        /**
         * forceReload is ignored, whereas Play services uses it to skip its cached data.
         */
        public PendingResult<Loaded<List<Achievement>>> load(GoogleApiClient client, boolean forceReload) {
            List<Achievement> all = new ArrayList<Achievement>();
            for (Map.Entry<String, int[]> e : PlayServices.achievements.entrySet()) {
                all.add(new Achievement(e.getKey(), e.getValue()));
            }
            return loaded(all);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS");
        }
    }

    public static class GameRequest {
        public static final int TYPE_GIFT = 1, TYPE_WISH = 2;
        private final String id;
        private final int type;
        private final Player sender;
        private final byte[] data;
        private final long created, expires;
        private boolean consumed;

        public GameRequest(String id, int type, Player sender, byte[] data, long created, long expires) {
            this.id = id;
            this.type = type;
            this.sender = sender;
            this.data = data;
            this.created = created;
            this.expires = expires;
        }

        public String getRequestId() {
            return id;
        }

        public int getType() {
            return type;
        }

        public Player getSender() {
            return sender;
        }

        public byte[] getData() {
            return data;
        }

        public long getCreationTimestamp() {
            return created;
        }

        public long getExpirationTimestamp() {
            return expires;
        }

        public boolean isConsumed() {
            return consumed;
        }
    }

    /** The inbound requests are PlayServices.requests; the inbox screen answers with the ids the player picked. */
    public static class RequestsApi {
        public static final String EXTRA_REQUEST_IDS = "com.google.android.gms.games.REQUEST_IDS";

        /**
         * lifetimeDays is not put on the intent, so the lifetime asked for is dropped.
         */
        public Intent getSendIntent(GoogleApiClient client, int type, byte[] data, int lifetimeDays, String description) {
            return new Intent("com.google.android.gms.games.SEND_REQUEST").putExtra("type", type).putExtra("data", data)
                    .putExtra("description", description);
        }

        public Intent getInboxIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_REQUEST_INBOX");
        }

        public PendingResult<Loaded<List<GameRequest>>> loadRequests(GoogleApiClient client) {
            List<GameRequest> open = new ArrayList<GameRequest>();
            for (GameRequest r : PlayServices.requests) {
                if (!r.consumed) {
                    open.add(r);
                }
            }
            return loaded(open);
        }

        /**
         * Looks the picked ids up in PlayServices.requests instead of reading the requests from
         * the intent as Play services does, so a picked id missing from that list yields nothing.
         */
        public List<GameRequest> getGameRequestsFromInboxResponse(Intent data) {
            List<GameRequest> picked = new ArrayList<GameRequest>();
            String[] ids = data == null ? null : data.getStringArrayExtra(EXTRA_REQUEST_IDS);
            for (GameRequest r : PlayServices.requests) {
                if (ids != null && java.util.Arrays.asList(ids).contains(r.id)) {
                    picked.add(r);
                }
            }
            return picked;
        }

        /**
         * An unknown or already accepted id fails with STATUS_NETWORK_ERROR_NO_DATA, and
         * PlayServices.status does not apply to this call.
         */
        public PendingResult<Status> acceptRequest(GoogleApiClient client, String requestId) {
            for (GameRequest r : PlayServices.requests) {
                if (r.id.equals(requestId) && !r.consumed) {
                    r.consumed = true;
                    return new PendingResult<Status>(new Status(0));
                }
            }
            return new PendingResult<Status>(new Status(STATUS_NETWORK_ERROR_NO_DATA));
        }
    }

    public static class Snapshot {
        private final String name;
        private final int version;
        private byte[] data;

        public Snapshot(String name, int version, byte[] data) {
            this.name = name;
            this.version = version;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public int getVersion() {
            return version;
        }

        public byte[] readFully() {
            return data.clone();
        }

        public void writeBytes(byte[] bytes) {
            data = bytes.clone();
        }
    }

    public static class SnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot, conflicting;

        SnapshotResult(int status, Snapshot snapshot, Snapshot conflicting) {
            this.status = new Status(status);
            this.snapshot = snapshot;
            this.conflicting = conflicting;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        /** The device's copy that differs from the service's, on STATUS_SNAPSHOT_CONFLICT. */
        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }

        /**
         * The conflict id is just the snapshot's name, unlike Play services, where it is a
         * separate id; resolveConflict uses it as the PlayServices.deviceCopies key.
         */
        public String getConflictId() {
            return conflicting == null ? null : conflicting.name;
        }
    }

    /** The service's saved games are PlayServices.savedGames; PlayServices.deviceCopies are unsynced copies that conflict. */
    public static class SnapshotsApi {
        public PendingResult<SnapshotResult> open(GoogleApiClient client, String name, boolean createIfMissing) {
            Snapshot server = PlayServices.savedGames.get(name);
            // A missing game opened without createIfMissing still gets status 0 with a null
            // snapshot, where Play services answers STATUS_SNAPSHOT_NOT_FOUND.
            if (server == null && createIfMissing) {
                server = new Snapshot(name, 0, new byte[0]);
            }
            Snapshot device = PlayServices.deviceCopies.get(name);
            int status = PlayServices.status != 0 ? PlayServices.status : device != null ? STATUS_SNAPSHOT_CONFLICT : 0;
            return new PendingResult<SnapshotResult>(new SnapshotResult(status, copy(server, 0), status == STATUS_SNAPSHOT_CONFLICT ? copy(device, 0) : null));
        }

        public PendingResult<SnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot, String description) {
            // Always succeeds, ignoring the description and PlayServices.status; the stored
            // version is one above the one passed in, so version 3 is saved as 4.
            Snapshot saved = copy(snapshot, 1);
            PlayServices.savedGames.put(snapshot.name, saved);
            return new PendingResult<SnapshotResult>(new SnapshotResult(0, copy(saved, 0), null));
        }

        public PendingResult<SnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot chosen) {
            PlayServices.deviceCopies.remove(conflictId);
            return commitAndClose(client, chosen, null);
        }

        private static Snapshot copy(Snapshot s, int versionStep) {
            return s == null ? null : new Snapshot(s.name, s.version + versionStep, s.data.clone());
        }
    }

    public static class Quest {
        private final String id, name, description, milestoneId;

        public Quest(String id, String name, String description, String milestoneId) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.milestoneId = milestoneId;
        }

        public String getQuestId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getMilestoneId() {
            return milestoneId;
        }
    }

    public interface QuestUpdateListener {
        void onQuestCompleted(Quest quest);
    }

    /** The quests are PlayServices.quests; PlayServices.completeQuest tells the registered listener. */
    public static class QuestsApi {
        public PendingResult<Loaded<List<Quest>>> load(GoogleApiClient client) {
            return loaded(new ArrayList<Quest>(PlayServices.quests.values()));
        }

        public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
            PlayServices.questListener = listener;
        }

        public PendingResult<Status> claim(GoogleApiClient client, String questId, String milestoneId) {
            // milestoneId is ignored: claims are kept per quest, and a second claim of the same
            // quest gets STATUS_MILESTONE_CLAIMED_PREVIOUSLY.
            return new PendingResult<Status>(new Status(PlayServices.claimedQuests.add(questId) ? 0 : STATUS_MILESTONE_CLAIMED_PREVIOUSLY));
        }

        public static void tell(final Quest quest) {
            final QuestUpdateListener listener = PlayServices.questListener;
            if (listener != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQuestCompleted(quest);
                    }
                });
            }
        }
    }

    public static class PlayerStats {
        private final float[] values;

        /** averageSessionLength, churnProbability, daysSinceLastPlayed, numberOfPurchases, numberOfSessions, sessionPercentile, spendPercentile, spendProbability. */
        public PlayerStats(float[] values) {
            this.values = values.clone();
        }

        public float getAverageSessionLength() {
            return values[0];
        }

        public float getChurnProbability() {
            return values[1];
        }

        public int getDaysSinceLastPlayed() {
            return (int) values[2];
        }

        public int getNumberOfPurchases() {
            return (int) values[3];
        }

        public int getNumberOfSessions() {
            return (int) values[4];
        }

        public float getSessionPercentile() {
            return values[5];
        }

        public float getSpendPercentile() {
            return values[6];
        }

        public float getSpendProbability() {
            return values[7];
        }
    }

    public static class StatsApi {
        public PendingResult<Loaded<PlayerStats>> loadPlayerStats(GoogleApiClient client, boolean forceReload) {
            // forceReload is ignored, and a null PlayServices.stats loads as a null value with
            // status 0.
            return loaded(PlayServices.stats);
        }
    }
}

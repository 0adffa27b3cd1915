// Stand-in for the state of Google Play services on the device and of Google's services behind it
// (sign-in, Play Games, Google+, App Invites, the advertising id). Runs and tests give it here; the gms stand-ins answer
// from it.
package standin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.model.people.Person;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PlayServices {
    /** A ConnectionResult code: 0 when Play services is on the device and up to date. */
    public static int available;
    /** The Google account on the device, and whether the player has signed in to the game with it. */
    public static String accountId, accountName, accountPhoto;
    public static boolean signedIn;
    /** When not 0, the status every games load answers with (e.g. 4, a network error). */
    public static int status;
    public static final Map<String, String> players = new HashMap<String, String>();
    public static final List<Person> friends = new ArrayList<Person>();
    public static final Map<String, Map<String, Long>> leaderboards = new HashMap<String, Map<String, Long>>();
    public static final Map<String, int[]> achievements = new LinkedHashMap<String, int[]>();
    public static final List<Games.GameRequest> requests = new ArrayList<Games.GameRequest>();
    public static final Map<String, Games.Snapshot> savedGames = new HashMap<String, Games.Snapshot>();
    public static final Map<String, Games.Snapshot> deviceCopies = new HashMap<String, Games.Snapshot>();
    public static final Map<String, Games.Quest> quests = new LinkedHashMap<String, Games.Quest>();
    public static final Set<String> claimedQuests = new HashSet<String>();
    public static Games.QuestUpdateListener questListener;
    public static Games.PlayerStats stats;
    /** The device's advertising id and limit-ad-tracking flag; null when none was given. */
    public static String advertisingId;
    public static boolean limitAdTracking;
    /** What App Invites was told: "installed <id>" and "converted <id>". */
    public static final List<String> invitationEvents = new ArrayList<String>();

    public static void clear() {
        available = 0;
        accountId = accountName = accountPhoto = null;
        signedIn = false;
        status = 0;
        advertisingId = null;
        limitAdTracking = false;
        questListener = null;
        stats = null;
        for (java.util.Collection<?> c : java.util.Arrays.asList(friends, requests, claimedQuests, invitationEvents)) {
            c.clear();
        }
        for (Map<?, ?> m : java.util.Arrays.asList(players, leaderboards, achievements, savedGames, deviceCopies, quests)) {
            m.clear();
        }
    }

    public static void account(String id, String name, String photoUrl) {
        accountId = id;
        accountName = name;
        accountPhoto = photoUrl;
        players.put(id, name);
    }

    public static void advertisingId(String id, boolean limitAdTrackingEnabled) {
        advertisingId = id;
        limitAdTracking = limitAdTrackingEnabled;
    }

    /** The player's answer in the sign-in screen; returns the activity result code it gives. */
    public static int answerSignIn(boolean accept) {
        signedIn = accept && accountId != null;
        return signedIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
    }

    public static void friend(String id, String name, String imageUrl) {
        friends.add(new Person(id, name, imageUrl));
        players.put(id, name);
    }

    public static Map<String, Long> leaderboard(String id) {
        if (!leaderboards.containsKey(id)) {
            leaderboards.put(id, new HashMap<String, Long>());
        }
        return leaderboards.get(id);
    }

    public static void score(String leaderboardId, String playerId, String name, long score) {
        players.put(playerId, name);
        leaderboard(leaderboardId).put(playerId, score);
    }

    /** totalSteps 0 makes a standard achievement. */
    public static void achievement(String id, int steps, int totalSteps, boolean unlocked) {
        achievements.put(id, new int[] {steps, totalSteps, unlocked ? 1 : 0});
    }

    /** A gift (type 1) or wish (type 2) sent to the player, its data a serialized String[] as the game sends. */
    public static void request(String id, int type, String senderId, String senderName, String[] data, long created, long expires) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(data);
        out.close();
        requests.add(new Games.GameRequest(id, type, new Games.Player(senderId, senderName), bytes.toByteArray(), created, expires));
    }

    /** The player's pick in the request inbox: the result data it gives. */
    public static Intent inboxPick(String[] requestIds) {
        return new Intent().putExtra(Games.RequestsApi.EXTRA_REQUEST_IDS, requestIds);
    }

    /** The saved game on the service and, when deviceData is not null, a device copy that conflicts with it. */
    public static void savedGame(String name, int version, String serverData, String deviceData) {
        savedGames.put(name, new Games.Snapshot(name, version, serverData.getBytes(StandardCharsets.UTF_8)));
        if (deviceData != null) {
            deviceCopies.put(name, new Games.Snapshot(name, version, deviceData.getBytes(StandardCharsets.UTF_8)));
        }
    }

    public static String savedGame(String name) {
        return savedGames.containsKey(name) ? new String(savedGames.get(name).readFully(), StandardCharsets.UTF_8) : null;
    }

    public static void quest(String id, String name, String description, String milestoneId) {
        quests.put(id, new Games.Quest(id, name, description, milestoneId));
    }

    public static void completeQuest(String id) {
        Games.QuestsApi.tell(quests.get(id));
    }

    public static void stats(float[] values) {
        stats = new Games.PlayerStats(values);
    }

    /** The invite screen sending invitations: the result data it gives. */
    public static Intent inviteScreen(String[] invitationIds) {
        return new Intent().putExtra(AppInviteInvitation.EXTRA_INVITATION_IDS, invitationIds);
    }
}

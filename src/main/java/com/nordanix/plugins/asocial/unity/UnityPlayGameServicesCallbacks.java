/*
 * Forwards plug-in callbacks to one Unity game object through UnityPlayer.UnitySendMessage, using
 * a method name and a single string argument whose fields are mostly joined with "|". The last
 * GamerStats passed to onGamerStatsLoaded is cached, and the eight getters read their fields from
 * it, returning 0 while nothing is cached. Gift and wish ids arrive as Java-serialized bytes,
 * which are turned into a String array and then joined with "|" before sending.
 */
package com.nordanix.plugins.asocial.unity;

import com.nordanix.plugins.asocial.playgameservices.GamerStats;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesCallbacks;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class for calling from Asocial plugin to Unity plugin
 * 
 */
public class UnityPlayGameServicesCallbacks implements PlayGameServicesCallbacks {

	/**
	 * Used only to record failures in byteArrayToStringArray.
	 */
	private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.asocial.unity.UnityPlayGameServicesCallbacks");
	
    /**
     * Shared by the eight getters. It is null until the first onGamerStatsLoaded, and a failed
     * load leaves the previous value in place.
     */
    private GamerStats mGamerStats;
	/**
	 * Name of the Unity object that receives every message. It is fixed at construction.
	 */
	private final String gameObject;

	public UnityPlayGameServicesCallbacks(final String nativeObject) {
		this.gameObject = nativeObject;
	}
	
	/**
	 * Returns the deserialized strings, or null after any failure (which is logged).
	 * stringArrayToString turns that null into "" before it is sent.
	 */
	public String[] byteArrayToStringArray(byte[] b) {

		String[] data = null;
    	try {
    	    ByteArrayInputStream bis = new ByteArrayInputStream(b);
    	    // Only String arrays, Object arrays and String may be resolved. Any other class name
    	    // throws InvalidClassException before the class is loaded, and the catch below handles
    	    // it.
    	    ObjectInputStream ois = new ObjectInputStream(bis) {
    	        @Override
    	        protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    	            String name = desc.getName();
    	            if (!"[Ljava.lang.String;".equals(name)
    	                    && !"[Ljava.lang.Object;".equals(name)
    	                    && !"java.lang.String".equals(name)) {
    	                throw new InvalidClassException(name, "Unexpected class in id array");
    	            }
    	            return super.resolveClass(desc);
    	        }
    	    };
    	    // The top-level object must be an array. A lone serialized String fails this cast with
    	    // ClassCastException, which is also caught.
    	    Object[] obj = (Object[]) ois.readObject();
    	    // Copies into a real String[]; an element that is not a String raises
    	    // ArrayStoreException, caught below. For example, Object[]{"g1","g2"} becomes
    	    // String[]{"g1","g2"}.
    	    data = Arrays.copyOf(obj, obj.length, String[].class);
    	    ois.close();
    	} catch (Exception e) {
    	    // Catching Exception leaves data null for every failure kind.
    	    mLog.error("Error converting byte[] to string[]", e);
    	}
    	
    	return data;
	}

	/**
	 * Returns the cached value, or 0 before any stats are loaded; the seven getters that follow
	 * work the same way.
	 */
	public float getAverageSessionLength() {
		
		float sessionLength = 0.f;
		
		if (mGamerStats != null) {
			sessionLength = mGamerStats.averageSessionLength;
		}
		
		return sessionLength;
	}
	
	public float getChurnProbability() {
		
		float churnProb = 0.f;
		
		if (mGamerStats != null) {
			churnProb = mGamerStats.churnProbability;
		}
		
		return churnProb;
	}
	
	public int getDaysSinceLastPlayed() {
		
		int daysSinceLastPlayed = 0;
		
		if (mGamerStats != null) {
			daysSinceLastPlayed = mGamerStats.daysSinceLastPlayed;
		}
		
		return daysSinceLastPlayed;
	}
	
	public int getNumberOfPurchases() {
		
		int numPurchases = 0;

		if (mGamerStats != null) {
			numPurchases = mGamerStats.numberOfPurchases;
		}
		
		return numPurchases;
	}
	
	public int getNumberOfSessions() {
		
		int numSessions = 0;
		
		if (mGamerStats != null) {
			numSessions = mGamerStats.numberOfSessions;
		}
		
		return numSessions;
	}
	
	public float getSessionPercentile() {
		
		float sessionPercentile = 0.f;
		
		if (mGamerStats != null) {
			sessionPercentile = mGamerStats.sessionPercentile;
		}
		
		return sessionPercentile;
	}
	
	public float getSpendPercentile() {
		
		float spendPercentile = 0.f;
		
		if (mGamerStats != null) {
			spendPercentile = mGamerStats.spendPercentile;
		}
		
		return spendPercentile;
	}

	public float getSpendProbability() {
		
		float spendProbability = 0.f;
		
		if (mGamerStats != null) {
			spendProbability = mGamerStats.spendProbability;
		}
		
		return spendProbability;
	}
	
	@Override
	public void onAchievementsRetrievalComplete() {
		// Callbacks without data send an empty string as the argument.
		UnityPlayer.UnitySendMessage(gameObject, "onAchievementsRetrievalComplete", "");
	}
	
	@Override
	public void onCloudConflict(int status, String key, String localData, String serverData) {
		// Fields are joined as given, with no escaping. For example, status 2, key "slot", local
		// "a" and server "b" give "2|slot|a|b", and a null string appears as "null".
		UnityPlayer.UnitySendMessage(gameObject, "onCloudConflict", status + "|" + key + "|" + localData + "|" + serverData);
	}

	@Override
	public void onCloudLoadNetworkError(int status, int version, byte[] localData) {
		// The bytes stay with the plug-in; Unity reads them through GetcloudSave().
		UnityPlayer.UnitySendMessage(gameObject, "onCloudLoadNetworkError", status + "|" + version);
	}

	@Override
	public void onCloudLoadSuccess(int status, int version, byte[] data) {
		// Only status and version travel. Status 0 and version 3 give "0|3", and the data bytes
		// are not forwarded, just as in the three cloud callbacks that follow.
		UnityPlayer.UnitySendMessage(gameObject, "onCloudLoadSuccess", status + "|" + version);
	}

	@Override
	public void onCloudLoadSuccessPostConflictResolution(int status, int version, byte[] data) {
		UnityPlayer.UnitySendMessage(gameObject, "onCloudLoadSuccessPostConflictResolution", status + "|" + version);
	}

	@Override
	public void onCloudPushSuccess(int status, int version, byte[] data) {
		UnityPlayer.UnitySendMessage(gameObject, "onCloudPushSuccess", status + "|" + version);
	}

	@Override
	public void onCloudReconnectRequired(int status, int version, byte[] localData) {
		UnityPlayer.UnitySendMessage(gameObject, "onCloudReconnectRequired", status + "|" + version);
	}
	
	@Override
	public void onConnectedToPGS() {
		UnityPlayer.UnitySendMessage(gameObject, "onConnectedToPGS", "");
	}

	@Override
	public void onConnectionFailedToPGS() {
		UnityPlayer.UnitySendMessage(gameObject, "onConnectionFailedToPGS", "");
	}

	@Override
	public void onDisconnectedFromPGS() {
		UnityPlayer.UnitySendMessage(gameObject, "onDisconnectedFromPGS", "");
	}

	@Override
	public void onGamerStatsLoaded(GamerStats gamerStats) {
		
		// Stored before the message is sent, so getters called from the Unity handler already see
		// the new values.
		mGamerStats = gamerStats;
		UnityPlayer.UnitySendMessage(gameObject, "OnGamerStatsLoaded", "");
	}
	
	@Override
	public void onGamerStatsLoadFailed(Throwable t) {
		// The cached stats are left as they were, so the getters keep returning the old values or
		// 0.
		UnityPlayer.UnitySendMessage(gameObject, "OnGameStatsLoadFailed", t.getMessage());
	}

	@Override
	public void onGiftAccepted(byte[] giftIds, String giftCategory) {
		String[] convertedIds = byteArrayToStringArray(giftIds);
		// The ids {"g1","g2"} arrive as "g1|g2", and unreadable bytes arrive as "". The category
		// is not sent.
		UnityPlayer.UnitySendMessage(gameObject, "onGiftAccepted", "" + stringArrayToString(convertedIds));
	}
	

	@Override
	public void onLeaderboardScoresRetrievalComplete(String leaderboardId, int statusCode) {
		UnityPlayer.UnitySendMessage(gameObject, "onLeaderboardScoresRetrievalComplete", leaderboardId + "|" + statusCode);
	}
	
	@Override
	public void onLeaderboardScoresRetrievalFailed(int status) {
		UnityPlayer.UnitySendMessage(gameObject, "onLeaderboardScoresRetrievalFailed", "" + status);
	}
	
	@Override
	public void onNewGiftsReceived() {
		UnityPlayer.UnitySendMessage(gameObject, "OnNewGiftsReceived", "");
	}

	@Override
	public void onNewWishesReceived() {
		UnityPlayer.UnitySendMessage(gameObject, "OnNewWishesReceived", "");
	}
	
	@Override
	public void onPlayerLeaderboardScoreRetrieved(String leaderboardID, long score) {
		// Unlike the other callbacks, this one separates its fields with ",". For example, "lb1"
		// and 1500 give "lb1,1500".
		UnityPlayer.UnitySendMessage(gameObject, "onPlayerLeaderboardScoreRetrieved", leaderboardID + "," + String.valueOf(score));
	}
	
	@Override
	public void onQuestCompleted(String id, String name, String initiativeId, String description) {
		UnityPlayer.UnitySendMessage(gameObject, "onQuestCompleted", id + "|" + name + "|" + initiativeId + "|" + description);
	}
	
	@Override
	public void onQuestRewardClaimed() {
		UnityPlayer.UnitySendMessage(gameObject, "onQuestRewardClaimed", "");
	}
	
	@Override
	public void onQuestRewardPreviouslyClaimed() {
		UnityPlayer.UnitySendMessage(gameObject, "onQuestRewardPreviouslyClaimed", "");
	}
	
	@Override
	public void onQuestsLoaded(int numberOfQuests) {
		// The count is sent as a decimal string.
		UnityPlayer.UnitySendMessage(gameObject, "onQuestsLoaded", String.valueOf(numberOfQuests));
	}
	
	@Override
	public void onWishAccepted(byte[] itemIds, String itemCategory) {
		String[] convertedIds = byteArrayToStringArray(itemIds);
		// Same path as onGiftAccepted; itemCategory is not sent.
		UnityPlayer.UnitySendMessage(gameObject, "onWishAccepted", "" + stringArrayToString(convertedIds));
	}

	/**
	 * Puts "|" between elements and never adds one at the end. A null or empty array gives "", and
	 * a null element is appended as "null".
	 */
	public String stringArrayToString(String[] array) {
		
		// byteArrayToStringArray yields null when the data can't be read
		if (array == null) {
			return "";
		}
		
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for ( String part : array) {
			sb.append(part);
			// The separator goes after every element except the last, so {"a","b","c"} gives
			// "a|b|c".
			if (i < array.length - 1) {
				sb.append("|");
			}
			
			i++;
		}
		
		return sb.toString();
	}
}

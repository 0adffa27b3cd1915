/*
 * Static bridge to the Amazon GameCircle client for achievements, leaderboards, player info and
 * pop-up placement. Init records the platform environment and the callback sink, turns a bit mask
 * into a feature set, and starts client initialization. The shared AmazonGamesCallback then stores
 * the client and its achievements and leaderboards sub-clients once the service is ready. Each
 * query is asynchronous: it registers an AGResponseCallback and reports through the matching
 * method on mCallbacks, though several queries only log on error. getLeaderboards fills a cached
 * list that the index-based getters read. onPause releases the client on pause and initializes it
 * again on resume.
 */
package com.nordanix.plugins.asocial.amazon;

import com.amazon.ags.api.AGResponseCallback;
import com.amazon.ags.api.AmazonGamesCallback;
import com.amazon.ags.api.AmazonGamesClient;
import com.amazon.ags.api.AmazonGamesFeature;
import com.amazon.ags.api.AmazonGamesStatus;
import com.amazon.ags.api.achievements.AchievementsClient;
import com.amazon.ags.api.achievements.GetAchievementResponse;
import com.amazon.ags.api.achievements.UpdateProgressResponse;
import com.amazon.ags.api.leaderboards.GetPlayerScoreResponse;
import com.amazon.ags.api.leaderboards.GetScoresResponse;
import com.amazon.ags.api.leaderboards.LeaderboardsClient;
import com.amazon.ags.api.leaderboards.Score;
import com.amazon.ags.api.leaderboards.SubmitScoreResponse;
import com.amazon.ags.api.overlay.PopUpLocation;
import com.amazon.ags.api.player.Player;
import com.amazon.ags.api.player.RequestPlayerResponse;
import com.amazon.ags.constants.LeaderboardFilter;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.SocialUser;

import java.util.ArrayList;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmazonGameCircleGlu
{
    private static final Logger mLogger = LoggerFactory.getLogger(AmazonGameCircleGlu.class.getName());

    /**
     * Set by Init. Every response handler and both service callbacks dereference it, so Init must
     * run before any response arrives.
     */
    private static AmazonGameCircleCallbacks mCallbacks;
    
    private static ASocialPlatformEnvironment mPlatformEnvironment;
    
    /**
     * These stay null until onServiceReady runs, so achievement, leaderboard, overlay and player
     * calls need the ready signal first.
     */
    private static AmazonGamesClient agsClient;
	private static AchievementsClient acClient;
	private static LeaderboardsClient lbClient;
	
	/**
	 * Built in Init and passed to every initialize call, including the one made on resume.
	 */
	private static EnumSet<AmazonGamesFeature> myGameFeatures;	
	/**
	 * A single callback object is reused for each initialize call.
	 */
	private static AmazonGamesCallback callback = new AmazonGamesCallback() 
	{
		@Override
        public void onServiceNotReady(AmazonGamesStatus status) 
        {
			// The stored clients are not cleared here, so any client from an earlier ready signal
			// stays referenced.
			mLogger.trace("onServiceNotReady({})", status);

            // Your game should handle this situation by disabling UI for gamecircle-related functions
            mCallbacks.onAmazonGamesClientServiceReady( false );
        }

        @Override
        public void onServiceReady(AmazonGamesClient amazonGamesClient) 
        {
            mLogger.trace("onServiceReady({})", amazonGamesClient);

            // The clients are stored before the listener is told, so a handler of
            // onAmazonGamesClientServiceReady(true) can issue queries at once.
            agsClient = amazonGamesClient;
            acClient = agsClient.getAchievementsClient();
            lbClient = agsClient.getLeaderboardsClient();

            // Your game should handle this situation by enabling UI for gamecircle-related functions
            mCallbacks.onAmazonGamesClientServiceReady(true);
        }
    };
	
	//  state..
	private static boolean mIsInitialized = false;
    
    //  hold
    private static ArrayList<LeaderboadData> mRetrievedLeaderboards = null;
    /**
     * The backup is a fresh copy made after each successful fetch, and the index getters read it.
     * It stays null until the first getLeaderboards succeeds, so those getters need one completed
     * retrieval first.
     */
    private static ArrayList<LeaderboadData> mRetrievedLeaderboardsBackUp = null;
    ////////////////////////////////////////////////////////////////////////////////////////////////
	public static void GetAchivementPercentileComplete(final String achievementID) 
	{
		mLogger.trace("GetAchivementPercentileComplete({})", achievementID);

		// Reports the achievement's progress value. On error it only logs, and the caller gets no
		// callback.
		acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() 
		{
			@Override
	        public void onComplete(GetAchievementResponse result) 
			{
	            if (result.isError()) 
	            {
	                //  error
	            	mLogger.error("Error tyring to getAchievement {}", achievementID);
	            } 
	            else 
	            {
	                //  callback
	            	mLogger.debug("found achievement " + result.getAchievement().getTitle());
	            	
                    mCallbacks.onGetAchivementPercentileComplete( result.getAchievement().getProgress() );
	            }
	        }
	    });
	}
	
	public static void GetLBRank(final String leaderboardID, final String lbFilter) 
	{
		mLogger.trace("GetLBRank({}, {})", leaderboardID, lbFilter);

		// Fetches the local player's score entry using the parsed filter and reports only its
		// rank. On error nothing is reported.
		lbClient.getLocalPlayerScore(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() 
		{
			@Override
	        public void onComplete(GetPlayerScoreResponse result) 
			{
	            if (result.isError()) 
	            {
	                //  error
	            	mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);
	            } 
	            else 
	            {
	                //  callback
	            	mCallbacks.onGetLBRankComplete(leaderboardID, result.getRank());
	            }
	        }
	    });
	}
	
	public static void GetLBScore(final String leaderboardID, final String lbFilter) 
	{
		mLogger.trace("GetLBScore({}, {})", leaderboardID, lbFilter);

		// Sends the same kind of request as GetLBRank but reports the score value. The two methods
		// issue separate requests.
		lbClient.getLocalPlayerScore(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetPlayerScoreResponse>() {
			
			@Override
	        public void onComplete(GetPlayerScoreResponse result) 
			{
	            if (result.isError()) 
	            {
	                //  error
	            	mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);
	            } 
	            else 
	            {
	                //  callback
	                mCallbacks.onGetLBScoreComplete(leaderboardID, result.getScoreValue());
	            }
	        }
	    });        
	}
	
	public static void Init( ASocialPlatformEnvironment platformEnvironment,
				 			 AmazonGameCircleCallbacks callbacks,
							 int featureSet, boolean promptUserForSignIn)
	{
		mLogger.trace("Init({}, {}, {}, {})", platformEnvironment, callbacks, featureSet, promptUserForSignIn);

		mPlatformEnvironment = platformEnvironment;
		mCallbacks = callbacks;
		
		//  convert: bit 2 = achievements, bit 4 = leaderboards
		myGameFeatures = EnumSet.noneOf(AmazonGamesFeature.class);
		// Bit 2 enables achievements and bit 4 enables leaderboards. For example, featureSet 6
		// enables both, 2 enables achievements only, and 1 or 8 add nothing.
		if( (featureSet & 2) != 0 )
			myGameFeatures.add(AmazonGamesFeature.Achievements);
		if( (featureSet & 4) != 0 )
			myGameFeatures.add(AmazonGamesFeature.Leaderboards);
		
		// Set before initializing so that onPause can release and initialize again even if the
		// service has not reported ready yet.
		mIsInitialized = true;
		
		//  sign
		InitGameCircle( promptUserForSignIn );
	}

	private static void InitGameCircle( boolean promptUserForSignIn )
	{
		// Uses the current activity, the shared callback and the stored feature set. The outcome
		// arrives later through callback, not as a return value.
		AmazonGamesClient.initialize(mPlatformEnvironment.getCurrentActivity(), callback, myGameFeatures);
	}
	
	public static void IsAchievementHidden(final String achievementID)
	{
		mLogger.trace("IsAchievementHidden({})", achievementID);

		// Reports whether the achievement is hidden. Errors are only logged.
		acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() 
		{
			@Override
	        public void onComplete(GetAchievementResponse result) 
			{
	            if (result.isError()) 
	            {
	                //  error
	            	mLogger.error("Error tyring to getAchievement {}", achievementID);
	            } 
	            else 
	            {
	                //  callback
	            	mLogger.debug("found achievement " + result.getAchievement().getTitle());
	            	
                    mCallbacks.onAchievementHiddenComplete( result.getAchievement().isHidden() );
	            }
	        }
	    });
	}
	
	public static void IsAchievementUnlocked(final String achievementID) 
	{
		mLogger.trace("IsAchievementUnlocked({})", achievementID);

		// Reports whether the achievement is unlocked. Errors are only logged.
		acClient.getAchievement(achievementID).setCallback(new AGResponseCallback<GetAchievementResponse>() 
		{
			@Override
	        public void onComplete(GetAchievementResponse result) 
			{
	            if (result.isError()) 
	            {
	                //  error
	            	mLogger.error("Error tyring to getAchievement {}", achievementID);
	            } 
	            else 
	            {
	                //  callback
	            	mLogger.debug("Found achievement " + result.getAchievement().getTitle());
	
                    mCallbacks.onAchievementUnlockedComplete(result.getAchievement().isUnlocked());
	            }
	        }
	    });
	}
	
	public static void SetPopUpLocation(int popUpLocationID) 
	{
		mLogger.trace("SetPopUpLocation({})", popUpLocationID);

		// The int is mapped through getPopUpLocation. This needs agsClient, so the service must
		// already be ready.
		agsClient.setPopUpLocation(getPopUpLocation(popUpLocationID));
	}
	
	public static void ShowAchievementsOverlay() 
	{
		mLogger.trace("ShowAchievementsOverlay()");

		// Needs acClient, which exists only after onServiceReady.
		acClient.showAchievementsOverlay();
	}
	
	public static void ShowLeaderboardsOverlay() 
	{
		mLogger.trace("ShowLeaderboardsOverlay()");

		// Needs lbClient, which exists only after onServiceReady.
		lbClient.showLeaderboardsOverlay();
	}
	
	public static void SubmitScore(final String leaderboardID, long score)
	{
		mLogger.trace("SubmitScore({}, {})", leaderboardID, score);

		// The id and the outcome are sent as one pipe-separated string, for example "lb1|true" or
		// "lb1|false".
		lbClient.submitScore(leaderboardID, score).setCallback(new AGResponseCallback<SubmitScoreResponse>() {
			@Override
	        public void onComplete(SubmitScoreResponse result) {
	            if (result.isError()) 
	            {
	                //  error
	            	mLogger.error("SubmitScore Failed!!!");

                    mCallbacks.onSubmitScoreComplete(leaderboardID + "|false");
	            } 
	            else 
	            {
	                //  callback
	            	mLogger.debug("SubmitScore Success!!!");

                    mCallbacks.onSubmitScoreComplete(leaderboardID + "|true");
	            }
	        }
	    });
	}
	
	public static void UpdateProgress(final String achievementID, float progress) 
	{
		mLogger.trace("UpdateProgress({}, {})", achievementID, progress);

		//  Pass in an activity to display an achievement banner
        acClient.updateProgress(achievementID, progress, mPlatformEnvironment.getCurrentActivity()).setCallback(new AGResponseCallback<UpdateProgressResponse>() 
        {
			// Reports "id|true" or "id|false" in the same form as SubmitScore. A failure here is
			// logged at debug level, not error.
			@Override
	        public void onComplete(UpdateProgressResponse result) 
			{
	            if (result.isError()) 
	            {
	            	//  error
	            	mLogger.debug("UpdateProgress Failed!!!");

                    mCallbacks.onUpdateProgressComplete(achievementID + "|false");
	            } 
	            else 
	            {
	                //  callback
	            	mLogger.debug("UpdateProgress Success!!!");

                    mCallbacks.onUpdateProgressComplete(achievementID + "|true");
	            }
	        }
	    });
	}
	//  NOT USED IN AMAZONGAMES
	//////////////////////////////////////////////////////////////////
	public static void flush()
	{
		// Only logs the call.
		mLogger.trace("flush()");
	}
	
	public static String getDeveloperString() 
	{
		mLogger.trace("getDeveloperString()");

		// Always returns an empty string.
		return "";
	}
	
	/**
	 * Maps the four accepted names to filter constants by exact, case-sensitive match. Any other
	 * string yields null, and a null string throws a NullPointerException from equals.
	 */
	private static LeaderboardFilter getFilter(String filter) 
	{
        LeaderboardFilter result = null;

        if (filter.equals("FRIENDS_ALL_TIME")) 
        {
            result = LeaderboardFilter.FRIENDS_ALL_TIME;
        } 
        else if (filter.equals("GLOBAL_ALL_TIME")) 
        {
            result = LeaderboardFilter.GLOBAL_ALL_TIME;
        } 
        else if (filter.equals("GLOBAL_DAY")) 
        {
            result = LeaderboardFilter.GLOBAL_DAY;
        } 
        else if (filter.equals("GLOBAL_WEEK")) 
        {
            result = LeaderboardFilter.GLOBAL_WEEK;
        }

        return result;
    }
    
	public static String getLeaderboardPlayerId(int index) 
	{
		mLogger.trace("getLeaderboardPlayerId({})", index);

		// The index getters read the backup list. Valid indices run from 0 to the count passed to
		// onLeaderboardRetrievedSuccessfully minus one; anything else throws
		// IndexOutOfBoundsException.
		return mRetrievedLeaderboardsBackUp.get(index).mPlayerId;
	}
	
	public static String getLeaderboardPlayerName(int index) 
	{
		mLogger.trace("getLeaderboardPlayerName({})", index);

		return mRetrievedLeaderboardsBackUp.get(index).mPlayerName;
	}
	
	public static int getLeaderboardRank(int index) 
	{
		mLogger.trace("getLeaderboardRank({})", index);

		return mRetrievedLeaderboardsBackUp.get(index).mRank;
	}
	
	public static long getLeaderboardScore(int index) 
	{
		mLogger.trace("getLeaderboardScore({})", index);

		return mRetrievedLeaderboardsBackUp.get(index).mScore;
	}
	
	public static void getLeaderboards(final String leaderboardID, final String lbFilter) 
	{
		mLogger.trace("getLeaderboards({}, {})", leaderboardID, lbFilter);

		lbClient.getScores(leaderboardID, getFilter(lbFilter)).setCallback(new AGResponseCallback<GetScoresResponse>() 
		{
			@Override
	        public void onComplete(GetScoresResponse result) 
			{
	            if (result.isError()) 
	            {
	                //  error
	            	mLogger.error("Error tyring to get Leaderboard {}", leaderboardID);

                    // Failure reports the leaderboard id together with the error's text.
                    mCallbacks.onLeaderboardRetrievalFailed(leaderboardID, result.getError().toString() );
	            } 
	            else 
	            {
	            	try
	            	{
	            		//  build
	            		if( mRetrievedLeaderboards == null )
	            			mRetrievedLeaderboards = new ArrayList<LeaderboadData>();
	            			
	            		// The working list is created on first use and cleared on each fetch, so
	            		// entries from an earlier leaderboard do not carry over.
	            		mRetrievedLeaderboards.clear();
	            		for( int i = 0; i < result.getNumScores(); i++ )
	            		{
	            			Score score = result.getScores().get(i);
	            			LeaderboadData ldata = new LeaderboadData(score.getScoreValue(), score.getRank(), score.getPlayer().getAlias(), score.getPlayer().getPlayerId() );
	            			mRetrievedLeaderboards.add( ldata );
	            		}
		            	
	            		//  set backup
		            	mRetrievedLeaderboardsBackUp = new ArrayList<LeaderboadData>(mRetrievedLeaderboards);
	
		            	//  send
                        AmazonGameCircleGlu.mCallbacks.onLeaderboardRetrievedSuccessfully(leaderboardID, lbFilter, mRetrievedLeaderboardsBackUp.size());
		            	              
	            	}
	            	catch( Exception e )
	            	{
	            		// Any exception while building is logged and no callback is sent. If it
	            		// happens before the swap, the previous backup stays in place.
	            		mLogger.error("Error while getting leaderboards {}", e);
	            	}	            	   
	            }
	        }
	    });
	}
	
	// Convert to PopUpLocation from int constants.
	private static PopUpLocation getPopUpLocation(int id) 
	{
        // BOTTOM_LEFT is the fallback for any id outside 1 to 6, and id 2 maps to it as well. So 4
        // gives TOP_CENTER, while 0 or 7 give BOTTOM_LEFT.
        PopUpLocation result = PopUpLocation.BOTTOM_LEFT;

        switch (id) 
        {
            case 1:
                result = PopUpLocation.BOTTOM_CENTER;
                break;
                
            case 2:
                result = PopUpLocation.BOTTOM_LEFT;
                break;
                
            case 3:
                result = PopUpLocation.BOTTOM_RIGHT;
                break;
                
            case 4:
                result = PopUpLocation.TOP_CENTER;
                break;
                
            case 5:
                result = PopUpLocation.TOP_LEFT;
                break;
                
            case 6:
                result = PopUpLocation.TOP_RIGHT;
                break;
        }

        return result;
    }
    
	public static byte[] getRawData()
	{
		mLogger.trace("getRawData()");

		// Always an empty array.
		return new byte[0];
	}
    
	public static byte[] getServerData()
	{
		mLogger.trace("getServerData()");

		// Always an empty array.
		return new byte[0];
	}
    
	public static void loadPlayerInfo() 
	{
		mLogger.trace("loadPlayerInfo()");

		// The caller always gets a callback. On error it is a SocialUser with three empty strings;
		// on success the user is built from id, alias and avatar URL, in that order.
		agsClient.getPlayerClient().getLocalPlayer().setCallback(new AGResponseCallback<RequestPlayerResponse>() 
		{
			@Override
	        public void onComplete(RequestPlayerResponse result) 
			{
	            if (result.isError()) 
	            {
	                //  error
	            	mLogger.debug("PlayerInfoRetrieval Failed!!!");

                    mCallbacks.onPlayerInfoRetrievalComplete(new SocialUser("", "", ""));
	            } 
	            else 
	            {
	                //  callback
	                Player player = result.getPlayer();
	                mLogger.debug("PlayerInfoRetrieval Success! Player alias = {}, ID = {}", player.getAlias(), player.getPlayerId());

                    mCallbacks.onPlayerInfoRetrievalComplete(new SocialUser(player.getPlayerId(), player.getAlias(), player.getAvatarUrl()));
	            }
	        }
	    });
	}
	
	public static void migrateV1Data()
	{
		mLogger.trace("migrateV1Data()");
	}
	
	public static void onPause(boolean pause)
	{
		mLogger.trace("onPause({})", pause);

		if (pause)
        {
            // The client is released only if Init has run and a client was obtained from a ready
            // signal.
            if (mIsInitialized && agsClient != null)
            {
                // Release the AmazonGamesClient if you aren't going to use it
                // for a while. Be sure to call initialize again in onResume to retrieve
                // the object.
                AmazonGamesClient.release();
            }
        }
        else
        {
            if (mIsInitialized)
            {
                // Initializes again without a sign-in prompt, using the stored features and the
                // current activity. The clients are replaced when onServiceReady fires again.
                InitGameCircle( false );
            }
        }
	}
	
	public static void onResolveConflictUsingLocalData(String pGlobalName, byte[] pData)
	{
		// Only logs; no conflict handling takes place.
		mLogger.trace("onResolveConflictUsingLocalData({}, {})", pGlobalName, pData); 
	}
	
	public static void onResolveConflictUsingServerData()
	{
		mLogger.trace("onResolveConflictUsingServerData()");
	}
	
	public static void sync(String pGlobalName, byte[] pData)
	{
        // Only logs; no data is sent.
        mLogger.trace("sync({}, {})", pGlobalName, pData);
	}
}

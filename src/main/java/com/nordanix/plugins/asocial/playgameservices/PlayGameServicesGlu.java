package com.nordanix.plugins.asocial.playgameservices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.nordanix.plugins.asocial.ASocial;
import com.nordanix.plugins.asocial.ASocialPlatformEnvironment;
import com.nordanix.plugins.asocial.basegameutils.GameHelper;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayGameServicesGlu {

    private static final Logger sLog = LoggerFactory.getLogger(PlayGameServicesGlu.class);

    /**
     * Null until Init runs. Most methods treat null as "not ready" and log, return a default or do
     * nothing.
     */
    static private PlayGameServicesImpl pgsHandle = null;
    static private ASocialPlatformEnvironment mPlatformEnvironment;

    /**
     * Stored in the "asocial" private preferences. SignIn sets it to true and SignOut sets it to
     * false.
     */
    static final String SHAREDPREF_KEY_PGS_LOGIN = "GGS_AutoLogin";

    static public String GetDescriptor()
    {
        if (pgsHandle != null)
        {
            return pgsHandle.getDescriptor();
        }
        return null;
    }

    /**
     * Storing the environment in a static field is what makes every static method here usable.
     * Until an instance is built, mPlatformEnvironment is null, and Init,
     * IsPlayGameServicesAvailable and GetStringUsingResourceName would fail on it. A later
     * instance overwrites the environment for all callers.
     */
    public PlayGameServicesGlu(ASocialPlatformEnvironment platformEnvironment, PlayGameServicesCallbacks callbacks)
    {
        sLog.trace("PlayGameServicesGlu({}, {})", platformEnvironment, callbacks);
        mPlatformEnvironment = platformEnvironment;
        PlayGameServicesImpl.setPlatformEnvironmentAndCallbacks(platformEnvironment, callbacks);
    }

    /**
     * Static entry point that creates the handle. Only the lowest bit of clientsToUse reaches the
     * handle, so 3 becomes 1 and 2 becomes 0. The constructor must have run first, because this
     * reads mPlatformEnvironment.
     */
    public static void Init(int clientsToUse)
    {
        // only the lowest bit, the games client, is passed on
        final int clientsToUseMasked = clientsToUse & GameHelper.CLIENT_GAMES;
        // The handle is assigned on the caller's thread, but its Init runs later on the UI thread.
        // Between the two, other calls see a non-null handle whose Init has not run yet. A second
        // Init call replaces the handle, along with its hasDisplayedWarning flag.
        pgsHandle = new PlayGameServicesImpl();
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() { @Override public void run() { pgsHandle.Init(clientsToUseMasked); } });
    }

    /**
     * leaderboardId is the name of a string resource, not the service ID. The resource's value is
     * what gets submitted. If the client is not connected, the sign-in dialog appears only when no
     * warning has been shown yet on this handle and suppressMessage is false.
     */
    public static void SubmitScore(final String leaderboardId, final long score, final boolean suppressMessage)
    {
    	sLog.trace("SubmitScore({}, {}, {})", leaderboardId, score, suppressMessage);
        
        //check to see if we are connect and signed in
        if (pgsHandle == null)
        {
        	sLog.error("SubmitScore(), called before Init()");
        } 
        else if(pgsHandle.isGoogleApiClientConnected()) 
        {

            //you have to get the resource ID from the context, passive build in
            //resource manager, we have to get our "half baked" context to do so
            //Note: NOT IDEAL BUT FUNCTIONAL
            final int resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(leaderboardId, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());

            //check to see if the resourceID is valid.  If so, continue and use that value
            //as your leaderboardID
            if(resourceID == 0) 
            {
            	sLog.error("Unable to find resourceID for leaderboardID = "+leaderboardId+" Will not be updating this leaderboard at this point.");
            } 
            else 
            {
                final String LeaderboardName = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);

                //ok, we are connected.  Submit the score to the leaderboard
                Games.Leaderboards.submitScore(pgsHandle.mHelper.getApiClient(), LeaderboardName, score);
            }

        } 
        else
        {
            //the user is not connected to play games
            //services.  Warn and return
            if(!pgsHandle.hasDisplayedWarning && !suppressMessage)
            {
                // The flag is set before the dialog is queued. It is shared by scores,
                // achievements and LoadAchievements, so after one warning from any of them, the
                // others stay silent on the same handle.
                pgsHandle.hasDisplayedWarning = true;
                String tmpStringTitle = GetStringUsingResourceName("leaderboards_not_available_title");
                String tmpStringContent = GetStringUsingResourceName("leaderboards_not_available_message");
                DisplaySignInMessage(tmpStringTitle, tmpStringContent);
            }
        }
    }


    //	Methods to unlock achievements
    public static void UnlockAchievement(String achievementId, final boolean suppressMessage)
    {
    	sLog.trace("UnlockAchievement({}, {})", achievementId, suppressMessage);
        if (pgsHandle == null)
        {
        	sLog.error("UnlockAchievement(), called before Init()");
        } 
        else if(pgsHandle.isGoogleApiClientConnected()) 
        {
            final int resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementId, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());

            //check to see if the resourceID is valid.
            if(resourceID == 0) 
            {
            	sLog.error("Unable to find resourceID for achievementID = "+achievementId+" Will not be updating this achievement at this point.");
            } 
            else 
            {
                final String AchievementName = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);

                //ok, we are connected.  Unlock the achievement
                Games.Achievements.unlock(pgsHandle.mHelper.getApiClient(), AchievementName);
            }

        } 
        else
        {
            //warn and return
            if(!pgsHandle.hasDisplayedWarning && !suppressMessage)
            {
                pgsHandle.hasDisplayedWarning = true;
                String tmpStringTitle = GetStringUsingResourceName("achievements_not_available_title");
                String tmpStringMessage = GetStringUsingResourceName("achievements_not_available_message");
                DisplaySignInMessage(tmpStringTitle, tmpStringMessage);
            }
        }
    }

    //	takes the string name of the achievement, and the amount.
    //	suppressMessage will determine whether or not we should flash a warning if the user is not signed in
    //	CAREFUL WITH THIS VALUE as it will display warning every time it is called and the user is not logged in
    public static void UpdateAchievement(String achievementId, float amount, final boolean suppressMessage)
    {
        if (pgsHandle == null)
        {
        	sLog.error("UpdateAchievement(), called before Init()");
        } 
        else if(pgsHandle.isGoogleApiClientConnected()) 
        {
            //you have to get the resource ID from the context, passive build in
            //resource manager, we have to get our "half baked" context to do so
            //Note: NOT IDEAL BUT FUNCTIONAL
            final int resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementId, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());

            //check to see if the resourceID is valid.
            if(resourceID == 0) 
            {
            	sLog.error("Unable to find resourceID for achievementID = "+achievementId+" Will not be updating this achievement at this point.");
            } 
            else 
            {
                final String AchievementName = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);

                //ok, we are connected.  UpdateAchievement
                pgsHandle.UpdateAchievement(AchievementName, amount);
            }

        } 
        else
        {
            //warn and return
            if(!pgsHandle.hasDisplayedWarning && !suppressMessage)
            {
                pgsHandle.hasDisplayedWarning = true;
                String tmpStringTitle = GetStringUsingResourceName("achievements_not_available_title");
                String tmpStringMessage = GetStringUsingResourceName("achievements_not_available_message");
                DisplaySignInMessage(tmpStringTitle, tmpStringMessage);
            }
        }
    }

    /*
     * Loads the achievements from the play game services api.  This method will not return a value.
     * 
     * LoadAchievements will refresh the list of achievements from the server.
     * isSuppressWarning will determine if we should pop a box saying that the user is not logged in
     * CAREFUL using this value!.  Method will display an alert every time if the user is not logged in
     */
    public static void LoadAchievements(final boolean isSuppressWarning)
    {
        if(pgsHandle == null)
        {
        	sLog.error("LoadAchievement(), called before Init()");
            return;
        }

        //check to see if we are connected
        if(pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.LoadAchievements();
        }
        else
        {
            if(!pgsHandle.hasDisplayedWarning && !isSuppressWarning)
            {
	            pgsHandle.hasDisplayedWarning = true;
	            String tmpStringTitle = GetStringUsingResourceName("achievements_not_available_title");
	            String tmpStringMessage = GetStringUsingResourceName("achievements_not_available_message");
	            DisplaySignInMessage(tmpStringTitle, tmpStringMessage);
            }
        }
    }

    /**
     * Retrieve the progress for a given achievement
     * @param achievementID the resource name of the achievement ID
     * @return a float indicating how much progress the user has put towards the given achievement,
     * 0.0F if it cannot be determined
     */
    public static float GetAchievementProgress(String achievementID)
    {
        float achievementProgress=0.0F;

        if(pgsHandle == null)
        {
        	sLog.error("GetAchievementProgress(), called before Init()");
            return achievementProgress;
        }

        //you have to get the resource ID from the context, passive build in
        //resource manager, we have to get our "half baked" context to do so
        //Note: NOT IDEAL BUT FUNCTIONAL
        final int resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(achievementID, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());

        //check to see if the resourceID is valid.  If so, continue and use that value
        //as your achievementID
        if(resourceID == 0)
        {
        	sLog.error("Unable to find resourceID for achievementID = "+achievementID+" Will not be updating this achievement at this point.");
        }
        else
        {
            final String AchievementName = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
            achievementProgress = pgsHandle.GetAchievementProgress(AchievementName);
        }
        return achievementProgress;
    }


    //	uses the PGS plugin to display the achievements screen.
    //	If you are not logged in, it will display a warning saying you must be.
    public static void onShowAchievementsRequested() {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
            pgsHandle.onShowAchievementsRequested();
        } else {
            String tmpStringTitle = GetStringUsingResourceName("achievements_not_available_title");
            String tmpStringMessage = GetStringUsingResourceName("achievements_not_available_message");
            DisplaySignInMessage(tmpStringTitle, tmpStringMessage);
        }
    }

    //	uses the PGS plugin to display the leaderboards screen.
    //	If you are not logged in, it will display a warning saying you must be.
    public static void onShowLeaderboardsRequested() {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) {
            pgsHandle.onShowLeaderboardsRequested();
        } else {
            String tmpStringTitle = GetStringUsingResourceName("leaderboards_not_available_title");
            String tmpStringMessage = GetStringUsingResourceName("leaderboards_not_available_message");
            DisplaySignInMessage(tmpStringTitle, tmpStringMessage);
        }
    }

    //	Loads the top scores of the given leaderboard.  Does nothing if not connected.
    public static void LoadTopScores(String leaderboardName, int scoreCollection, final int timeFrame, final int maxResults) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
        {
            pgsHandle.LoadTopScores(leaderboardName, scoreCollection, timeFrame, maxResults);
        }
    }

    //	Loads the scores centered on the player for the given leaderboard.  Does nothing if not connected.
    public static void PlayerCenteredScores(String leaderboardId, int scoreCollection, final int timeFrame, final int maxResults) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
        {
            pgsHandle.PlayerCenteredScores(leaderboardId, scoreCollection, timeFrame, maxResults);
        }
    }

    //	this will load the player scores for the leaderboard identifer passed in.
    public static void LoadPlayerLeaderboardScore(String leaderboardID, final int scoreNumber,
                                                       final int scoreTimeSpan) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected()) 
        {
            pgsHandle.LoadPlayerLeaderboardScore(leaderboardID, scoreNumber, scoreTimeSpan);
        }
    }

    //	Used to get the information on a certain leaderboard by its index.
    //	Note: this will only return leaderboard information.  NOT the players scores!
    public static String GetLeaderboardInfoForIndex(String leaderboardId, int index) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.GetLeaderboardInfoForIndex(leaderboardId, index);
        }
        else
        {
            return "";
        }
    }

    //	Returns the number of retrieved leaderboards, 0 if not connected
    public static int GetCountForRetrievedLeaderboards(String leaderboardId) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.GetCountForRetrievedLeaderboards(leaderboardId);
        }
        else
        {
            return 0;
        }
    }

    /**
     * Does nothing silently unless the client is connected.
     */
    public static void ResolveConflict(boolean useLocal) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.resolveConflict(useLocal);
        }
    }

    /**
     * "" when there is no handle or the client is not connected.
     */
    public static String GetDisplayName() {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.GetDisplayName();
        }
        else
        {
            return "";
        }
    }


    //	Gets the current player ID.  If not logged in, returns an empty string
    public static String GetCurrentPlayerID() {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.GetCurrentPlayerID();
        }
        else
        {
            return "";
        }
    }

    /**
     * Lifecycle calls are forwarded only once Init has created the handle. Before that they are
     * dropped, not queued.
     */
    public static void onStart() {
        if (pgsHandle != null)
        {
            pgsHandle.onStart();
        }
    }

    public static void onStop() {
        if (pgsHandle != null)
        {
            pgsHandle.onStop();
        }
    }

    //	On Resume.  Refreshes information when the app has been resumed.
    public static void onResume() {
        if (pgsHandle != null)
        {
            pgsHandle.onResume();
        }
    }
    
    public static void OnDestroy() {
        if (pgsHandle != null)
        {
            pgsHandle.onDestroy();
        }
    }


    //	loads from the cloud the data for this user.
    public static void loadFromCloud() {
        // Not gated on connection, unlike the gifting and leaderboard calls. The handle decides
        // what to do when it is disconnected.
        if (pgsHandle != null)
        {
            pgsHandle.loadFromCloud();
        }
    }



    //	This is to save or update the cloud file.
    public static void saveToCloud(String dataName, byte[] gameData, int[] gameDataValues, int gameDataValuesLength,
                                        int achievementGiftEntryID) {
        if (pgsHandle != null)
        {
            pgsHandle.saveToCloud(dataName, gameData, gameDataValues, gameDataValuesLength, achievementGiftEntryID);
        }
    }

    /**
     * null here means Init has not run. Any other value comes from the handle.
     */
    static public byte[] GetcloudSave()
    {
        if (pgsHandle != null)
        {
            return pgsHandle.GetcloudSave();
        }
        return null;
    }

    //	Sends a gifting request.  Does nothing if not connected.
    public static void sendGiftingRequest(int giftIncentiveTypeId, String bundleID, String giftIncentiveText,
                                               String[] giftIncentiveDataObject, int numberOfTasks) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.sendGiftingRequest(giftIncentiveTypeId, bundleID, giftIncentiveText,
                    giftIncentiveDataObject, numberOfTasks);
        }
    }




    //	Displays the gifting inbox.  Does nothing if not connected.
    public static void viewGiftingInbox()
    {
        //make sure we are connected before continuing
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.viewGiftingInbox();
        }
    }

    /**
     * Forwards every result to the handle when it exists, so the handle decides which request
     * codes it owns.
     */
    public static void onActivityResult(final int requestCode, final int responseCode, final Intent intent) {
        if (pgsHandle != null)
        {
            pgsHandle.onActivityResult(requestCode, responseCode, intent);
        }
    }

    /**
     * Returns the Play services status code for the current activity. It does not need a handle,
     * only the environment set by the constructor.
     */
    public static int IsPlayGameServicesAvailable() {
        final Activity mainActivity = mPlatformEnvironment.getCurrentActivity();
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mainActivity);
    }

    /**
     * false both before Init and while disconnected.
     */
    public static boolean isGoogleApiClientConnected() {
        if (pgsHandle != null)
        {
            return pgsHandle.isGoogleApiClientConnected();
        }
        return false;
    }

    /**
     * Same result as isGoogleApiClientConnected, but it also logs an error when called before
     * Init.
     */
    public static boolean SignedIn()
    {

        if (pgsHandle == null)
        {
        	sLog.error("SignedIn(), called before Init()");
            return false;
        }

        return pgsHandle.isGoogleApiClientConnected();
    }

    /**
     * A silent no-op before Init. Otherwise it runs on the UI thread: it starts sign-in and then
     * records the preference as true. The preference does not wait for sign-in to succeed.
     */
    public static void SignIn() {

        if (pgsHandle == null)
        {
        	return;
        }

        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() { @Override public void run() {

            pgsHandle.SignIn();

            // The environment's current activity is read again inside the runnable, so the
            // preferences come from whichever activity is current when the runnable runs.
            SharedPreferences sharedPrefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences(ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, true);
            // commit writes synchronously on the UI thread, so the value is stored before the
            // runnable finishes.
            editor.commit();

        }});

    }

    /**
     *  Sign-out from Game Services.
     */
    public static void SignOut() {

        if (pgsHandle == null)
        {
        	return;
        }
        
        // The order is the reverse of SignIn: the preference is cleared first, then signOut is
        // called, all on the UI thread.
        mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable() { @Override public void run() {

            // Clear autologin preference.
            SharedPreferences sharedPrefs = mPlatformEnvironment.getCurrentActivity().getSharedPreferences(ASocial.SHAREDPREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean(SHAREDPREF_KEY_PGS_LOGIN, false);
            editor.commit();

            pgsHandle.signOut();
        }});
    }

    //	displays a message that the user is not signed into Play Game Services.
    //	Alert will pop up based on the user asking for certain features (achievements/
    //	leaderboards/etc)
    public static void DisplaySignInMessage()
    {
        String tmpStringTitle = PlayGameServicesGlu.GetStringUsingResourceName("gPlus_signedIn_title");
        String tmpStringMessage = PlayGameServicesGlu.GetStringUsingResourceName("gPlus_signedIn_message");
        DisplaySignInMessage(tmpStringTitle, tmpStringMessage);
    }
    
    /**
     * Builds the dialog on the UI thread because AlertDialog must be created and shown there.
     * Tapping the positive button calls SignIn, which does nothing if there is no handle. The
     * negative button only closes the dialog.
     */
    public static void DisplaySignInMessage(final String title, final String message)
    {
    	mPlatformEnvironment.getCurrentActivity().runOnUiThread(new Runnable()
		{
			public void run() 
            {
                // The activity is read when the runnable runs, not when DisplaySignInMessage was
                // called.
                AlertDialog.Builder alert = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity());

                alert.setTitle(title);
                alert.setMessage(message);
                alert.setPositiveButton(PlayGameServicesGlu.GetStringUsingResourceName("sign_in"), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                        //start the sign in method that is in the PGS class
                    	PlayGameServicesGlu.SignIn();
                    }
                });
                alert.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    }
                });

                alert.show();
            }
		});
    }


    /**
     * Returns a string using the designated resourceName
     */
    public static String GetStringUsingResourceName(String resourceName)
    {
        //get the id based on the resource name.  If no value is found it will return 0
        final int resourceID = mPlatformEnvironment.getCurrentActivity().getResources().getIdentifier(resourceName, "string", mPlatformEnvironment.getCurrentActivity().getPackageName());

        //return a string we can work with for display rather returning the resource ID
        String returningString = "";

        //check to see if the resourceID is valid.
        if(resourceID == 0)
        {
        	sLog.error("Unable to find resourceID for resourceName = "+resourceName+" Will not be updating this leaderboard at this point.");
        }
        else
        {
            //no, the stuff is there...find it
            returningString = mPlatformEnvironment.getCurrentActivity().getApplicationContext().getString(resourceID);
        }

        return returningString;
    }

    /**
     * Every gift and wish accessor below follows one rule: with no handle or no connection it
     * returns an empty array, "", 0, 0L or false. These defaults are indistinguishable from real
     * empty values.
     */
    public static String[] getNewGiftRequestIds() {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftRequestIds();
        }

        return new String[0];
    }

    /**
     * 0L when disconnected. The unit of real values is whatever the handle returns.
     */
    public static long getNewGiftExpirationTimestampForRequestID(String requestID) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftExpirationTimestampForRequestID(requestID);
        }

        return 0L;
    }

    public static long getNewGiftCreationTimestampForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftCreationTimestampForRequestID(requestID);
        }

        return 0L;
    }

    public static String getNewGiftRequestRequestIdForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftRequestRequestIdForRequestID(requestID);
        }

        return "";
    }

    public static String getNewGiftRequestSenderPlayerIdForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftRequestSenderPlayerIdForRequestID(requestID);
        }

        return "";
    }

    public static String getNewGiftRequestSenderDisplayNameForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftRequestSenderDisplayNameForRequestID(requestID);
        }

        return "";
    }

    public static String[] getNewGiftRequestPayloadForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftRequestPayloadForRequestID(requestID);
        }

        return new String[0];
    }

    public static boolean getNewGiftisConsumedForRequestID(String requestID)   {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftisConsumedForRequestID(requestID);
        }

        return false;
    }

    /**
     * 0 when disconnected, which a caller may not be able to tell from a real type 0.
     */
    public static int getNewGiftTypeForRequestID(String requestID)   {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewGiftTypeForRequestID(requestID);
        }

        return 0;
    }

    public static String[] getNewWishRequestIds() {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishRequestIds();
        }

        return new String[0];
    }

    public static long getNewWishExpirationTimestampForRequestID(String requestID) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishExpirationTimestampForRequestID(requestID);
        }

        return 0L;
    }

    public static long getNewWishCreationTimestampForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishCreationTimestampForRequestID(requestID);
        }

        return 0L;
    }

    public static String getNewWishRequestRequestIdForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishRequestRequestIdForRequestID(requestID);
        }

        return "";
    }

    public static String getNewWishRequestSenderPlayerIdForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishRequestSenderPlayerIdForRequestID(requestID);
        }

        return "";
    }

    public static String getNewWishRequestSenderDisplayNameForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishRequestSenderDisplayNameForRequestID(requestID);
        }

        return "";
    }

    public static String[] getNewWishRequestPayloadForRequestID(String requestID)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishRequestPayloadForRequestID(requestID);
        }

        return new String[0];
    }

    public static boolean getNewWishisConsumedForRequestID(String requestID)   {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishisConsumedForRequestID(requestID);
        }

        return false;
    }

    public static int getNewWishTypeForRequestID(String requestID)   {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getNewWishTypeForRequestID(requestID);
        }

        return 0;
    }

    //	Accepts the given pending request.  Does nothing if not connected.
    public static void acceptPendingRequest(String requestID) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            pgsHandle.acceptPendingRequest(requestID);    
        }
    }

    public static String[] getPendingAcceptedRequestIds() {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestIds();
        }

        return new String[0];
    }

    /**
     * Despite the name, index is a String and is passed through unchanged to the handle.
     */
    public static long getPendingAcceptedRequestExpirationTimestampForIndex(String index) {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestExpirationTimestampForIndex(index);
        }

        return 0L;
    }

    public static long getPendingAcceptedRequestCreationTimestampForIndex(String index)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestCreationTimestampForIndex(index);
        }

        return 0L;
    }

    public static String getPendingAcceptedRequestRequestIdForIndex(String index)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestRequestIdForIndex(index);
        }

        return "";
    }

    public static String getPendingAcceptedRequestSenderPlayerIdForIndex(String index)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestSenderPlayerIdForIndex(index);
        }

        return "";
    }

    public static String getPendingAcceptedRequestSenderDisplayNameForIndex(String index)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestSenderDisplayNameForIndex(index);
        }

        return "";
    }

    public static String[] getPendingAcceptedRequestPayloadForIndex(String index)  {
        if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestPayloadForIndex(index);
        }

        return new String[0];
    }

	public static boolean getPendingAcceptedRequestisConsumedForIndex(String index)   {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestisConsumedForIndex(index);
        }

        return false;
	}

	public static int getPendingAcceptedRequestTypeForIndex(String index)   {
		if (pgsHandle != null && pgsHandle.isGoogleApiClientConnected())
        {
            return pgsHandle.getPendingAcceptedRequestTypeForIndex(index);
        }

        return 0;
	}
}

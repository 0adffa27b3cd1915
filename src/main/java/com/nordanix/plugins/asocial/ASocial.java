/*
 * Static entry point that forwards Android activity results and lifecycle events to the social
 * integrations. onActivityResult routes by request code: the Play Games codes go to
 * PlayGameServicesGlu, the three Facebook codes go to FacebookGlu, and any other code is offered
 * to whichever Google+ and App Invites instances exist. Init sets the public DEBUG flag.
 * SetBundleInstance keeps the saved activity state in a public static field.
 */
package com.nordanix.plugins.asocial;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

import com.nordanix.plugins.asocial.facebook.FacebookGlu;
import com.nordanix.plugins.asocial.google.AppInvites;
import com.nordanix.plugins.asocial.google.Plus.GooglePlus;
import com.nordanix.plugins.asocial.playgameservices.PlayGameServicesGlu;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Main ASocial class.  Input actually comes through FacebookGlu and PlayGameServicesGlu.  This just forwards messages.
public class ASocial
{
    /**
     * Each request code selects a branch in onActivityResult. A new code needs its own case there,
     * or it falls into the default branch.
     */
    public static final int RC_RESOLVE = 9001;
    public static final int RC_UNUSED = 9002;
    public static final int RC_SELECT_PLAYERS = 10000;
    public static final int RC_CHOOSE_MATCH = 10001;
    public static final int RC_SHOW_INBOX = 10002;
    public static final int RC_SEND_GIFT_CODE = 10003;
    public static final int RC_SEND_REQUEST_CODE = 10004;
    public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE = 32665;
    public static final int FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1 = 64206;
    // The request code of Facebook's native share and photo dialogs.
    public static final int FACEBOOK_DIALOG_RESULT_CODE = 0xfacf;
    public static final String SHAREDPREF_NAME = "asocial";
    private static final Logger sLog = LoggerFactory.getLogger(ASocial.class.getName());
    /**
     * Stays false until Init runs.
     */
    public static boolean DEBUG = false;

    public static Bundle mSavedInstanceState = null;

    public static void Init( boolean debug )
    {
        // Debug is enabled either when the caller asks for it or when a file named .gludebug
        // exists at the root of external storage. This lets a device turn debug on without
        // changing the caller's argument.
        DEBUG = debug || new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists();
        sLog.info("ASocial Version: 6.4.0");
    }
    
    public static void SetBundleInstance( Bundle savedInstanceState )
    {
    	mSavedInstanceState = savedInstanceState;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch( requestCode )
        {
            case RC_RESOLVE:
            case RC_SELECT_PLAYERS:
            case RC_CHOOSE_MATCH:
            case RC_SHOW_INBOX:
            case RC_SEND_GIFT_CODE:
            // RC_UNUSED is grouped with the Play Games codes, so results carrying it still reach
            // PlayGameServicesGlu.
            case RC_UNUSED:
        	case RC_SEND_REQUEST_CODE:
        		PlayGameServicesGlu.onActivityResult(requestCode, resultCode, data);
        		break;
            case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE:
            case FACEBOOK_AUTHORIZE_ACTIVITY_RESULT_CODE_1:
            case FACEBOOK_DIALOG_RESULT_CODE:
            	FacebookGlu.onActivityResult(requestCode, resultCode, data);
            	break;
            default:
                // Google+ sign-in and App Invites each check their own request code.
                if (GooglePlus.sInstance != null) GooglePlus.sInstance.onActivityResult(requestCode, resultCode, data);
                if (AppInvites.sInstance != null) AppInvites.sInstance.onActivityResult(requestCode, resultCode, data);
            	break;
        }
    }
    
	/**
	 * Resume, start and stop are forwarded to Play Games only, and saving instance state to
	 * Facebook only.
	 */
	public static void onResume()
	{
        PlayGameServicesGlu.onResume();
    }
    
	public static void onSaveInstanceState(Bundle outState)
	{
		FacebookGlu.onSaveInstanceState(outState);
    }
    
	public static void onStart()
	{
		PlayGameServicesGlu.onStart();
    }
    
	public static void onStop()
	{
		PlayGameServicesGlu.onStop();
    }
}

/*
 * Exposes SessionM to Unity scripts through flat Java types. The constructor builds a SessionM
 * instance with a Unity platform environment and with callbacks that forward events to a named
 * Unity GameObject via UnitySendMessage. It then subscribes a receiver for the installer's start,
 * stop, resume, pause and key broadcasts. Query methods flatten AchievementInfo and UserInfo into
 * fixed-position arrays and return empty arrays when SessionM has nothing. destroy unsubscribes,
 * then destroys and nulls the SessionM instance; the forwarding methods use mSessionm without a
 * null check, so they rely on destroy not having run.
 */
package com.nordanix.plugins.aads.unity;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.sessionm.AchievementInfo;
import com.nordanix.plugins.aads.sessionm.SessionM;
import com.nordanix.plugins.aads.sessionm.UserInfo;
import com.nordanix.plugins.aads.util.LocalBroadcastManagerEventBus;
import com.nordanix.plugins.aads.util.Subscriber;
import com.google.common.base.Joiner;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnitySessionM
{
    /**
     * Set in the constructor and cleared only by destroy; the null check there makes a repeated
     * destroy skip the SessionM teardown.
     */
    private SessionM mSessionm;

    public UnitySessionM(String appId, String gameObject)
    {
        SessionM.Callbacks callbacks = new SessionMCallbacksImpl(gameObject);
        AAdsPlatformEnvironment platformEnvironment = new UnityPlatformEnvironment();
        mSessionm = SessionM.create(platformEnvironment, callbacks, appId);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_RESUME");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_PAUSE");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_START");
        intentFilter.addAction("com.nordanix.plugins.aunityinstaller.ON_STOP");
        // The receiver wraps this same mSessionm, so lifecycle and key broadcasts drive the object
        // that the public methods query.
        LocalBroadcastManagerEventBus.getInstance(platformEnvironment.getCurrentActivity()).subscribe(this,
                new SessionMBroadcastReceiver(mSessionm), intentFilter);
    }

    public void destroy()
    {
        // Unsubscribing first stops broadcasts from reaching the SessionM instance while it is
        // being destroyed.
        LocalBroadcastManagerEventBus.getInstance().unsubscribe(this);

        if (mSessionm != null)
        {
            mSessionm.destroy();
            mSessionm = null;
        }
    }

    public boolean isAutoPresentModeEnabled()
    {
        return mSessionm.isAutoPresentModeEnabled();
    }

    public void setAutoPresentModeEnabled(boolean enabled)
    {
        mSessionm.setAutoPresentModeEnabled(enabled);
    }

    public void launchPortal()
    {
        mSessionm.launchPortal();
    }

    public void logAction(String activityName)
    {
        mSessionm.logAction(activityName);
    }

    public void showAchievement()
    {
        mSessionm.showAchievement();
    }

    public String[] getLastUnclaimedAchievement()
    {
        AchievementInfo achievementInfo = mSessionm.getLastUnclaimedAchievement();
        return convertToArray(achievementInfo);
    }

    public int getSessionStatus()
    {
        return mSessionm.getSessionStatus();
    }

    /**
     * Returns a zero-length array for null UserInfo, so callers must check the length before
     * indexing. Otherwise the order is point balance, unclaimed count, unclaimed value, and
     * opted-out as 1 or 0. For example, 120 points with 2 unclaimed achievements worth 50 and no
     * opt-out gives {120, 2, 50, 0}.
     */
    public int[] getUserInfo()
    {
        UserInfo userInfo = mSessionm.getUserInfo();

        int[] userInfoArray;
        if (userInfo == null)
        {
            userInfoArray = new int[0];
        }
        else
        {
            userInfoArray = new int[4];

            userInfoArray[0] = userInfo.getPointBalance();
            userInfoArray[1] = userInfo.getUnclaimedAchievementCount();
            userInfoArray[2] = userInfo.getUnclaimedAchievementValue();
            userInfoArray[3] = (userInfo.isOptedOut() ? 1 : 0);
        }

        return userInfoArray;
    }

    /**
     * A null achievement gives a zero-length array. Otherwise the order is action, message, name,
     * custom flag, then mPoint value, all as strings.
     */
    private static String[] convertToArray(AchievementInfo achievementInfo)
    {
        String[] achievementInfoArray;

        if (achievementInfo == null)
        {
            achievementInfoArray = new String[0];
        }
        else
        {
            achievementInfoArray = new String[5];

            achievementInfoArray[0] = achievementInfo.getAction();
            achievementInfoArray[1] = achievementInfo.getMessage();
            achievementInfoArray[2] = achievementInfo.getName();
            // Booleans and ints are turned into decimal strings so the whole record fits one
            // String[]; for example, a custom achievement worth 25 puts "1" at index 3 and "25" at
            // index 4.
            achievementInfoArray[3] = Integer.toString(achievementInfo.isCustom() ? 1 : 0);
            achievementInfoArray[4] = Integer.toString(achievementInfo.getMPointValue());
        }

        return achievementInfoArray;
    }

    /**
     * Events with a status or reason send it as a decimal string. The achievement and user-info
     * events drop their argument and send only the method name, so Unity reads that data back
     * through getLastUnclaimedAchievement or getUserInfo.
     */
    private class SessionMCallbacksImpl implements SessionM.Callbacks
    {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

        private final String mGameObject;

        public SessionMCallbacksImpl(String gameObject)
        {
            mGameObject = gameObject;
        }

        @Override
        public void onActivityStatusChanged(int status)
        {
            unitySendMessage("OnActivityStatusChanged", Integer.toString(status));
        }

        @Override
        public void onUnclaimedAchievementReceived(AchievementInfo achievementInfo)
        {
            unitySendMessage("OnUnclaimedAchievementReceived");
        }

        @Override
        public void onUserInfoChanged(UserInfo userInfo)
        {
            unitySendMessage("OnUserInfoChanged");
        }

        @Override
        public void onSessionStatusChanged(int status)
        {
            unitySendMessage("OnSessionStatusChanged", Integer.toString(status));
        }

        @Override
        public void onSessionFailed(int reason)
        {
            unitySendMessage("OnSessionFailed", Integer.toString(reason));
        }

        private void unitySendMessage(String methodName, String... args)
        {
            // A call with no extra arguments packs an empty list, which Joiner turns into a
            // zero-length string.
            final String arguments = packArguments(Arrays.asList(args));
            mLog.debug("UnitySendMessage({}, {}, {})", mGameObject, methodName, arguments);

            UnityPlayer.UnitySendMessage(mGameObject, methodName, arguments);
        }

        private String packArguments(Iterable<String> args)
        {
            List<String> escapedArgs = new ArrayList<String>();
            for (String arg : args)
            {
                escapedArgs.add(escapeString(arg));
            }

            // For example, arguments a|b and c\d are escaped to a\|b and c\\d and joined as
            // a\|b|c\\d, so only an unescaped pipe marks a boundary between arguments.
            return Joiner.on("|").join(escapedArgs);
        }

        /**
         * Backslashes must be doubled before pipes are escaped; in the reverse order the backslash
         * just added before each pipe would be doubled too.
         */
        private String escapeString(String s)
        {
            // Joiner does not escape the "|" separator, so escape it here.
            return s.replace("\\", "\\\\").replace("|", "\\|");
        }
    }

    /**
     * Static, holding only a SessionMGluActivityListener built around the given SessionM; each
     * installer broadcast is routed to the matching listener method.
     */
    private static class SessionMBroadcastReceiver implements Subscriber
    {
        private final SessionMGluActivityListener mListener;

        public SessionMBroadcastReceiver(SessionM sessionM)
        {
            mListener = new SessionMGluActivityListener(sessionM);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_START"))
            {
                mListener.onStart(context);
            }
            else if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_STOP"))
            {
                mListener.onStop(context);
            }
            else if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_RESUME"))
            {
                mListener.onResume(context);
            }
            else if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_PAUSE"))
            {
                mListener.onPause(context);
            }
            else if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP")
                    || TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN"))
            {
                // Key events already marked handled are skipped. When the listener consumes one,
                // the flag is set to true on the received Intent and is never cleared.
                boolean handled = intent.getBooleanExtra("handled", false);
                if (!handled)
                {
                    // Missing extras fall back to keyCode 0 and a null event, which reach the
                    // listener unchecked.
                    int keyCode = intent.getIntExtra("keyCode", 0);
                    KeyEvent event = intent.getParcelableExtra("keyEvent");

                    if (TextUtils.equals(action, "com.nordanix.plugins.aunityinstaller.ON_KEY_UP"))
                    {
                        handled = mListener.onKeyUp(context, keyCode, event);
                    }
                    else
                    {
                        handled = mListener.onKeyDown(context, keyCode, event);
                    }

                    if (handled)
                    {
                        intent.putExtra("handled", true);
                    }
                }
            }
        }
    }
}

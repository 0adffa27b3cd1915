/*
 * Adapts the TrialPay SDK to the OfferWall interface. The constructor only stores settings. init
 * registers the touchpoint's vic with the SDK manager, starts balance checks and adds this object
 * as an event listener, and destroy removes that listener. Each balance update from the SDK is
 * wrapped in a TrialPayReward and passed to the Callbacks given at construction.
 */
package com.nordanix.plugins.aads.trialpay;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.OfferWall;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.util.Common;
import com.trialpay.android.base.TrialpayManager;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TrialPay extends TrialpayManager.EventListener implements OfferWall
{
    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());

    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final Callbacks mCallbacks;
    private final String mTouchpointName;
    private final String mVic;

    public TrialPay(AAdsPlatformEnvironment platformEnvironment, Callbacks callbacks, String touchpointName,
            String vic)
    {
        // All four arguments must be non-null, and each check carries a message naming the
        // argument that failed.
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(callbacks != null, "callbacks == null");
        Common.require(touchpointName != null, "touchpointName == null");
        Common.require(vic != null, "vic == null");

        mPlatformEnvironment = platformEnvironment;
        mCallbacks = callbacks;
        mTouchpointName = touchpointName;
        mVic = vic;
    }

    public void init()
    {
        mLog.entry();

        TrialpayManager tpm = this.getTrialPayManager();
        // The touchpoint registered here is the one launchOfferWall later opens.
        tpm.registerVic(mTouchpointName, mVic);
        tpm.initiateBalanceChecks();
        tpm.addEventListener(this);

        mLog.debug("TrialPay user ID: {}", tpm.getSid());
    }

    public void destroy()
    {
        mLog.entry();

        this.getTrialPayManager().removeEventListener(this);
    }

    @Override
    public void launchOfferWall()
    {
        mLog.entry();

        this.getTrialPayManager().open(mTouchpointName);
    }

    @Override
    public void onBalanceUpdate(String touchpointName)
    {
        mLog.entry(touchpointName);

        // The touchpoint name comes from the SDK event, not from mTouchpointName, so the reward is
        // built for whichever touchpoint reported the change.
        Reward reward = new TrialPayReward(getTrialPayManager(), touchpointName);
        mCallbacks.onRewardReceived(reward);
    }

    /**
     * Looked up on every call from the environment's current activity rather than cached, so each
     * use goes through whatever activity is current at that moment.
     */
    private TrialpayManager getTrialPayManager()
    {
        return TrialpayManager.getInstance(mPlatformEnvironment.getCurrentActivity());
    }

    public interface Callbacks
    {
        public void onRewardReceived(Reward reward);
    }
}

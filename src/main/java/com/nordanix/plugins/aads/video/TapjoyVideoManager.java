/*
 * Adapts Tapjoy video ads to the VideoAdsManager flow. initCore registers this object as the
 * TapjoyGlu callback target, and destroyCore clears it. preloadCore and showCore start requests
 * for supported placements and set the mPreloading or mShowing flag. Incoming events are forwarded
 * to the base class only while the matching flag is set, and always with source "tapjoy" in place
 * of the source argument.
 */
package com.nordanix.plugins.aads.video;

import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.aads.tapjoy.TapjoyGlu;

import java.util.Collection;
import java.util.HashSet;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class TapjoyVideoManager extends VideoAdsManager implements VideoAdsManager.Callbacks {
    private static final String SOURCE = "tapjoy";

    /**
     * Copied into a HashSet at construction, so later changes to the caller's collection do not
     * change which placements preloadCore and showCore accept.
     */
    private final Collection<String> mSupportedPlacements;
    private boolean mPreloading;
    private boolean mShowing;

    public TapjoyVideoManager(Collection<String> supportedPlacements) {
        super(getLogger());
        mSupportedPlacements = new HashSet<String>(supportedPlacements);
    }

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(TapjoyVideoManager.class);
    }

    @Override
    public void onVideoPreloaded(String source, String placement) {
        // Preload events are forwarded only between preloadCore and the next show, failure or
        // finish. A late preload notification after showCore has cleared the flag is dropped.
        if (mPreloading) {
            super.onVideoPreloaded(SOURCE, placement);
        }
    }

    @Override
    public void onVideoStarted(String source, String placement) {
        if (mShowing) {
            super.onVideoStarted(SOURCE, placement);
        }
    }

    @Override
    public void onVideoFailed(String source, String placement, Throwable throwable) {
        // Both flags are cleared before forwarding, so a second failure or a finish for the same
        // request is not reported again.
        if (mPreloading || mShowing) {
            mPreloading = false;
            mShowing = false;
            super.onVideoFailed(SOURCE, placement, throwable);
        }
    }

    @Override
    public void onVideoFinished(String source, String placement, boolean completed) {
        // A finish is reported only after showCore, and it resets both flags so the next preload
        // starts from a clean state.
        if (mShowing) {
            mPreloading = false;
            mShowing = false;
            super.onVideoFinished(SOURCE, placement, completed);
        }
    }

    @Override
    public void onVideoClicked(String source, String placement) {
        // Clicks are ignored.
    }

    @Override
    public void onVideoRewardReceived(Reward reward) {
        super.onVideoRewardReceived(reward);
    }

    @Override
    protected void initCore() {
        TapjoyGlu.setVideoAdsCallbacks(this);
    }

    @Override
    protected void destroyCore() {
        TapjoyGlu.setVideoAdsCallbacks(null);
    }

    @Override
    protected void preloadCore(String placement) {
        if (mSupportedPlacements.contains(placement)) {
            mPreloading = true;
            TapjoyGlu.preloadVideoAd(placement);
        } else {
            // An unsupported placement is reported as a failure straight away; onVideoFailed
            // would drop it with no flag set.
            super.onVideoFailed(SOURCE, placement, new IllegalStateException("Not supported placement " + placement));
        }
    }

    @Override
    protected void showCore(String placement) {
        if (mSupportedPlacements.contains(placement)) {
            // Clearing mPreloading here stops a late preload event for this placement from being
            // forwarded once showing has begun.
            mPreloading = false;
            mShowing = true;
            TapjoyGlu.showVideoAd(placement);
        }  else {
            // As in preloadCore, this goes straight to the base class, because this class's
            // onVideoFailed would drop it while neither flag is set.
            super.onVideoFailed(SOURCE, placement, new IllegalStateException("Not supported placement " + placement));
        }
    }
}

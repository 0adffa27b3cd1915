/*
 * Adapts the Flurry ads SDK to VideoAdsManager by registering itself as the SDK's ad listener and
 * mapping each callback's ad-space name back to a placement. Each placement has an immutable
 * AdSpaceState (ad space, placement, watched flag) held in mPlacementToState; changes replace the
 * stored object through updateState. preloadCore and showCore look up or create the state and call
 * fetchAd or displayAd with the FrameLayout made in initCore, so initCore must run first. Video
 * completion marks the state watched and grants the configured reward; closing reports finished
 * with that flag and then resets it.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.ISession;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.google.common.base.Objects;
import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Manages calls to Flurry Clips SDK.
 */
public class FlurryClipsManager extends VideoAdsManager implements FlurryAdListener {

    /**
     * Tag passed with every report and reward from this manager.
     */
    private static final String SOURCE = "flurry";

    private final XLogger mLog = getLogger();
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final ISession mSession;
    /**
     * Copied in the constructor; placements missing from it fall back to mDefaultAdSpace.
     */
    private final Map<String, AdSpace> mPlacementToAdSpace;
    private final AdSpace mDefaultAdSpace;
    /**
     * Filled lazily the first time a placement is looked up, and emptied by destroyCore.
     */
    private final Map<String, AdSpaceState> mPlacementToState;

    private ViewGroup mViewGroup;

    public FlurryClipsManager(
            AAdsPlatformEnvironment platformEnvironment,
            ISession session,
            AdSpace defaultAdSpace,
            Map<String, AdSpace> placementToAdSpace) {
        super(getLogger());

        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(session != null, "session == null");
        Common.require(placementToAdSpace != null, "placementToAdSpace == null");

        mPlatformEnvironment = platformEnvironment;
        mSession = session;
        mDefaultAdSpace = defaultAdSpace;
        mPlacementToAdSpace = new HashMap<>(placementToAdSpace);
        mPlacementToState = new HashMap<>();
    }

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(FlurryClipsManager.class);
    }

    /**
     * Returning true lets every ad space and ad type display.
     */
    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType flurryAdType) {
        // Ads should always be shown
        return true;
    }

    @Override
    public void onAdClosed(String adSpace) {
        mLog.entry(adSpace);

        // When several placements share an ad space, the first match in HashMap order is used.
        final AdSpaceState state = findStateByAdSpace(adSpace);
        if (state != null) {
            // state is the object from before the reset, so its watched flag still tells whether
            // the video completed.
            resetState(state);
            onVideoFinished(SOURCE, state.placement, state.watched);
        }
    }

    @Override
    public void onApplicationExit(String adSpace) {
        mLog.entry(adSpace);

        // Do nothing
    }

    @Override
    public void onRendered(String adSpace) {
        mLog.entry(adSpace);

        // Do nothing
    }

    @Override
    public void onRenderFailed(String adSpace) {
        mLog.warn("onRenderFailed({})", adSpace);

        final AdSpaceState state = findStateByAdSpace(adSpace);
        if (state != null) {
            resetState(state);
            onVideoFailed(SOURCE, state.placement, new Exception("onRenderFailed"));
        }
    }

    @Override
    public void spaceDidReceiveAd(String adSpace) {
        mLog.entry(adSpace);

        final AdSpaceState state = findStateByAdSpace(adSpace);
        // State is not reset here, so the same entry is reused by the following show.
        if (state != null) {
            // preload() was completed
            onVideoPreloaded(SOURCE, state.placement);
        }
    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace) {
        mLog.warn("spaceDidFailToReceiveAd({})", adSpace);

        final AdSpaceState state = findStateByAdSpace(adSpace);
        if (state != null) {
            resetState(state);
            onVideoFailed(SOURCE, state.placement, new Exception("spaceDidFailToReceiveAd"));
        }
    }

    @Override
    public void onAdClicked(String adSpace) {
        mLog.entry(adSpace);

        final AdSpaceState state = findStateByAdSpace(adSpace);
        if (state != null) {
            onVideoClicked(SOURCE, state.placement);
        }
    }

    @Override
    public void onAdOpened(String adSpace) {
        mLog.entry(adSpace);

        final AdSpaceState state = findStateByAdSpace(adSpace);
        if (state != null) {
            onVideoStarted(SOURCE, state.placement);
        }
    }

    @Override
    public void onVideoCompleted(String adSpace) {
        mLog.entry(adSpace);

        final AdSpaceState current = findStateByAdSpace(adSpace);
        if (current != null) {
            // watched(true) returns a new object unless the state is already watched, and
            // updateState stores it in the map.
            final AdSpaceState state = updateState(current.watched(true));

            // A reward is granted only when an item is configured and the amount is positive; an
            // amount of 0 grants nothing.
            if (state.adSpace.rewardItem != null && state.adSpace.rewardAmount > 0) {
                onVideoRewardReceived(new SimpleReward(
                        SOURCE,
                        state.adSpace.rewardAmount,
                        state.adSpace.rewardItem
                        ));
            }
        }
    }

    @Override
    protected void initCore() {
        // The session starts with the activity current at init; destroyCore stops it with
        // whichever activity is current then.
        mSession.startSession(mPlatformEnvironment.getCurrentActivity());

        FlurryAds.setAdListener(this);

        // FlurryAds.fetchAd() and FlurryAds.displayAd() take a ViewGroup
        mViewGroup = new FrameLayout(mPlatformEnvironment.getCurrentActivity());
    }

    @Override
    protected void destroyCore() {
        // After clearing, any late SDK callback finds no state and is only logged as an error.
        mPlacementToState.clear();

        if (mViewGroup != null) {
            // The container is detached from its parent only if something has attached it.
            final ViewManager vm = (ViewManager) mViewGroup.getParent();

            if (vm != null) {
                vm.removeView(mViewGroup);
            }
        }

        // Unregisters this manager, so Flurry stops delivering callbacks here.
        FlurryAds.setAdListener(null);

        mSession.stopSession(mPlatformEnvironment.getCurrentActivity());
    }

    @Override
    protected void preloadCore(String placement) {
        // A null placement is treated as "", so lookups and messages use the empty string.
        placement = Strings.nullToEmpty(placement);
        final AdSpaceState current = findStateByPlacement(placement);

        if (current == null) {
            final String m = String.format("No mapping for placement '%s'", placement);
            onVideoFailed(
                    SOURCE,
                    placement,
                    new IllegalStateException(m)
                    );
        } else {
            try {
                // The watched flag keeps its value; this re-stores the same state before fetching.
                final AdSpaceState state = updateState(current);

                final Context context = mPlatformEnvironment.getCurrentActivity();

                FlurryAds.fetchAd(
                        context,
                        state.adSpace.adSpace,
                        mViewGroup,
                        FlurryAdSize.FULLSCREEN
                        );
            } catch (RuntimeException e) {
                // current was found, so this lookup returns the cached state, which is reset to
                // unwatched before the failure is reported.
                resetState(findStateByPlacement(placement));
                onVideoFailed(SOURCE, placement, e);
            }
        }
    }

    @Override
    protected void showCore(String placement) {
        placement = Strings.nullToEmpty(placement);
        final AdSpaceState current = findStateByPlacement(placement);

        if (current == null) {
            final String m = String.format("No mapping for placement '%s'", placement);
            onVideoFailed(
                    SOURCE,
                    placement,
                    new IllegalStateException(m)
                    );
        } else {
            try {
                // The state stays stored, so the SDK's later callbacks for this ad space can find
                // the placement.
                final AdSpaceState state = updateState(current);

                FlurryAds.displayAd(
                        mPlatformEnvironment.getCurrentActivity(),
                        state.adSpace.adSpace,
                        mViewGroup
                        );
            } catch (RuntimeException e) {
                // A synchronous exception from displayAd is handled like preload failure: reset,
                // then onVideoFailed.
                resetState(findStateByPlacement(placement));
                onVideoFailed(SOURCE, placement, e);
            }
        }
    }

    /**
     * Returns the cached state if there is one. Otherwise it builds an unwatched state from the
     * mapping or the default and caches it. Null only when neither exists.
     */
    private AdSpaceState findStateByPlacement(String placement) {
        AdSpaceState ret = mPlacementToState.get(placement);

        if (ret == null) {
            final AdSpace adSpace = getAdSpace(placement);

            if (adSpace == null) {
                ret = null;
            } else {
                ret = updateState(new AdSpaceState(adSpace, placement, false));
            }
        }

        return ret;
    }

    /**
     * Linear scan over the cached states; logs an error and returns null when no placement uses
     * this ad space.
     */
    private AdSpaceState findStateByAdSpace(String adSpace) {
        AdSpaceState ret = null;

        final Iterator<AdSpaceState> iterator = mPlacementToState.values().iterator();
        while (iterator.hasNext()) {
            final AdSpaceState state = iterator.next();

            if (state.adSpace.adSpace.equals(adSpace)) {
                ret = state;
                break;
            }
        }

        if (ret == null) {
            mLog.error("Did not find ad space {}", adSpace);
        }

        return ret;
    }

    /**
     * Falls back to mDefaultAdSpace, which may itself be null.
     */
    private AdSpace getAdSpace(String placement) {
        AdSpace ret = mPlacementToAdSpace.get(placement);

        if (ret == null) {
            ret = mDefaultAdSpace;
        }

        return ret;
    }

    /**
     * Stores an unwatched copy under the same placement.
     */
    private void resetState(AdSpaceState state) {
        updateState(state.watched(false));
    }

    /**
     * Replaces any earlier state for the placement and returns its argument, so callers can chain.
     */
    private AdSpaceState updateState(AdSpaceState state) {
        mPlacementToState.put(state.placement, state);
        return state;
    }

    /**
     * Configuration for one Flurry ad space: its name and the reward granted on video completion.
     */
    public static class AdSpace {
        public final String adSpace;
        public final int rewardAmount;
        public final String rewardItem;

        public AdSpace(String adSpace, int rewardAmount, String rewardItem) {
            this.adSpace = adSpace;
            this.rewardAmount = rewardAmount;
            this.rewardItem = rewardItem;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(getClass())
                    .add("adSpace", adSpace)
                    .add("rewardAmount", rewardAmount)
                    .add("rewardItem", rewardItem)
                    .toString();
        }
    }

    /**
     * Immutable; updates replace the instance in mPlacementToState.
     */
    private static class AdSpaceState {
        public final AdSpace adSpace;
        public final String placement;
        public final boolean watched;

        public AdSpaceState(AdSpace adSpace, String placement, boolean watched) {
            this.adSpace = adSpace;
            this.placement = placement;
            this.watched = watched;
        }

        /**
         * Returns this when the flag is unchanged, so identical states are not reallocated.
         */
        public AdSpaceState watched(boolean watched) {
            return watched != this.watched
                    ? new AdSpaceState(adSpace, placement, watched)
                    : this;
        }

        @Override
        public String toString() {
            return Objects.toStringHelper(getClass())
                    .add("adSpace", adSpace)
                    .add("placement", placement)
                    .add("watched", watched)
                    .toString();
        }
    }
}

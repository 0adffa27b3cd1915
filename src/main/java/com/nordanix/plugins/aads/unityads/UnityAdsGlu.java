/*
 * Adapts the Unity Ads SDK to the plug-in's placement, reward and pause/resume interfaces.
 * Placements are mapped to Unity Ads zones through a PlacementMapper built from the constructor's
 * zone map and default zone. init starts the SDK with the current activity, preload reports
 * whether a mapped zone is known and showable, and show sets the zone, installs a listener and
 * starts the ad. Rewards from finished, unskipped videos in incentivized zones go to a shared
 * subject that getRewards exposes, independent of any single show subscription.
 */
package com.nordanix.plugins.aads.unityads;

import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.IPauseResume;
import com.nordanix.plugins.aads.IPlacementManager;
import com.nordanix.plugins.aads.IPlacementMapper;
import com.nordanix.plugins.aads.IRewardManager;
import com.nordanix.plugins.aads.Reward;
import com.nordanix.plugins.asocial.util.Common;
import com.nordanix.plugins.aads.util.PlacementMapper;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;
import com.unity3d.ads.android.webapp.UnityAdsWebData;
import com.unity3d.ads.android.zone.UnityAdsZoneManager;

import java.util.Collections;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

public class UnityAdsGlu implements IPlacementManager, IPlacementMapper, IRewardManager, IPauseResume {

    // --------------------------------------------------------------------
    // Members

    private final YLogger mLog = YLoggerFactory.getLogger(getClass());

    private final AAdsPlatformEnvironment mPlatformEnvironment;

    private final IPlacementMapper mPlacementMapper;

    /**
     * PublishSubject shared by all show calls; subscribers of getRewards see only rewards emitted
     * after they subscribe, and nothing in this class completes it.
     */
    private final Subject<Reward, Reward> mRewards;

    private final Reward mDefaultReward;

    private final Map<String, Reward> mPlacementToReward;

    /**
     * Per-placement user ids sent as the "sid" option in show; empty when the constructor was
     * given null.
     */
    private final Map<String, String> mPlacementToUserId;

    private final String mUserId;

    private final boolean mDebug;

    // --------------------------------------------------------------------
    // Object

    public UnityAdsGlu(
            final AAdsPlatformEnvironment platformEnvironment,
            final String defaultZone,
            final Map<String, String> placementToZone,
            final Reward defaultReward,
            final Map<String, Reward> placementToReward,
            final String userId,
            final Map<String, String> placementToUserId,
            final boolean debug) {

        YLoggers.ctor(mLog, platformEnvironment, defaultZone, placementToZone, defaultReward, placementToReward,
                userId, placementToUserId, debug);

        mPlatformEnvironment = platformEnvironment;
        mPlacementMapper = new PlacementMapper(placementToZone, defaultZone);
        mRewards = PublishSubject.create();
        mDefaultReward = defaultReward;
        mDebug = debug;
        // Both maps are copied into new ArrayMaps, so later changes to the caller's maps have no
        // effect here. placementToReward must not be null, since putAll is called on it without a
        // check, whereas a null placementToUserId is allowed.
        mPlacementToReward = new ArrayMap<>();
        mPlacementToReward.putAll(placementToReward);
        mUserId = userId;
        if (placementToUserId != null) {
            mPlacementToUserId = new ArrayMap<>();
            mPlacementToUserId.putAll(placementToUserId); 
        } else {
            mPlacementToUserId = Collections.emptyMap();
        }
    }

    // --------------------------------------------------------------------
    // Private

    private boolean canShowZone(final String adZone) {
        // A zone is showable only if it is non-empty, the SDK's zone manager exists and knows it,
        // and UnityAds.canShow() is true; e.g. an unknown zone returns false without asking the
        // SDK.
        if (TextUtils.isEmpty(adZone)) {
            return false;
        }
        UnityAdsZoneManager zoneManager = UnityAdsWebData.getZoneManager();
        if (zoneManager == null || zoneManager.getZone(adZone) == null) {
			return false;
        }
        return UnityAds.canShow();
    }

    private boolean isZoneIncentivized(final String adZone) {
    	// Same guards as canShowZone, but answers whether the zone grants incentives; a missing
    	// zone or manager counts as not incentivized, so no reward is granted.
    	if (TextUtils.isEmpty(adZone)) {
    		return false;
    	}
        UnityAdsZoneManager zoneManager = UnityAdsWebData.getZoneManager();
    	if (zoneManager == null || zoneManager.getZone(adZone) == null) {
    		return false;
    	}
    	return zoneManager.getZone(adZone).isIncentivized(); 
    }

    // --------------------------------------------------------------------
    // IRewardManager

    @Override
    public void confirmReward(final Reward reward) {
        // Unity Ads doesn't require any reward confirmation
    }

    /**
     * Observable notified of available rewards won by a user by participating in ad zones programmed for incentives.
     * 
     */

    @Override
    public Observable<Reward> getRewards() {
        return mRewards;
    }

    // --------------------------------------------------------------------
    // Initialization

    public void init(String gameId) {
        YLoggers.method(mLog, gameId);
        // The listener given here only logs fetch success or failure and ignores the other events;
        // show later sets its own listener for each display.
        UnityAds.init(mPlatformEnvironment.getCurrentActivity(), gameId, new IUnityAdsListener() {
            
            public void onFetchCompleted() {
                mLog.d("PLACEMENT", "LOAD", "OK");
            }

            public void onFetchFailed() {
                mLog.w("PLACEMENT", "LOAD", "ERROR");
            }

            public void onShow() {}
            
            public void onVideoStarted() {}
            
            public void onVideoCompleted(String rewardItemKey, boolean skipped) {}
            
            public void onHide() {}
        });
        UnityAds.setDebugMode(mDebug);
    }    
    
    // --------------------------------------------------------------------
    // IPlacementMapper

    @Override
    public Object mapPlacement(final String placement) {
        return mPlacementMapper.mapPlacement(placement);
    }

    /**
     * Provides access to the placement mapper used within the plug-in.
     * 
     */

    public IPlacementMapper placementMapper() {
        return mPlacementMapper;
    }

    // --------------------------------------------------------------------
    // IPlacementManager

    @Override
    public Observable<Object> preload(final String placement) {
        final Object adZone = mapPlacement(placement);
        if (adZone == null) {
            // A placement with no mapping fails at once with an error Observable, before any
            // subscription work.
            return Observable.error(new IllegalArgumentException("No mapping for placement : " + placement));
        }
        return Observable.create(new Observable.OnSubscribe<Object>() {
            @Override
            public void call(final Subscriber<? super Object> subscriber) {
               // The check runs on each subscription, so resubscribing re-tests availability;
               // success emits the placement name itself, not the zone.
               if (canShowZone((String)adZone)) {
                   if (!subscriber.isUnsubscribed()) {
                       subscriber.onNext(placement);
                       subscriber.onCompleted();
                   }
               } else {
                   if (!subscriber.isUnsubscribed()) {
                       subscriber.onError(new Exception("Ads are not available."));
                   }
               }
            }
        });
    }

    // --------------------------------------------------------------------
    // IPauseResume (IPlacementManager)

    @Override
    public void pause() {
        // Not supported
    }

    @Override
    public void resume() {
        // Hands the SDK the activity current at resume time; pause does nothing, so this is the
        // only lifecycle hook acted on.
        UnityAds.changeActivity(mPlatformEnvironment.getCurrentActivity());
    }

    @Override
    public Observable<Integer> show(Object placement) {
        final String originalPlacement = (String) placement;
        // The placement must be a String, and the mapped zone is cast to String too; the user id
        // lookup below uses the unmapped placement.
        final String adZone = (String) mapPlacement(originalPlacement);
        return Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(final Subscriber<? super Integer> subscriber) {
                // Order matters: the zone is set first, then the listener, then show. If the zone
                // cannot be set, the stream errors and nothing else runs.
                if (!UnityAds.setZone(adZone)) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Exception("Failed to set zone to " + adZone));
                    }
                    return;
                }
                UnityAds.setListener(new IUnityAdsListener() {
                    public void onFetchCompleted() {}

                    public void onFetchFailed() {}

                    // onShow emits the value 10 once the ad appears and onHide completes the
                    // stream, so a successful show yields one item then completion; no listener
                    // callback signals an error.
                    public void onShow() {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(10);
                        }
                    }

                    public void onVideoStarted() {}

                    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
                        YLoggers.method(mLog, rewardItemKey, skipped);
                        // The reward is looked up with the placement object as given, with
                        // mDefaultReward passed as the fallback argument.
                        final Reward reward = Common.get(mPlacementToReward, placement, mDefaultReward);
                        // Rewards are given only when the video was not skipped, the zone is
                        // incentivized and a reward exists. They go to mRewards even if this
                        // subscriber has unsubscribed.
                        if ( isZoneIncentivized(adZone) && !skipped && reward != null) {
                            mRewards.onNext(reward);
                        }
                    }

                    public void onHide() {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onCompleted();
                        }
                    }
                });
                // The "sid" option carries the per-placement user id combined through Common.or
                // with the global mUserId; if show returns false the subscriber gets an error.
                if (!UnityAds.show(Collections.singletonMap("sid", Common.or(mPlacementToUserId.get(originalPlacement),
                        mUserId)))) {
                    if (!subscriber.isUnsubscribed()) {
                        subscriber.onError(new Exception("Failed to show zone " + adZone));
                    }
                }
            }
        });
    }
}

/*
 * Wraps the AdColony SDK behind the VideoAdsManager lifecycle hooks. initCore configures the SDK
 * on the UI thread and stores a future, and resume, pause, preload and show all chain onto it, so
 * they run only after configuration has succeeded and need initCore to have been called first.
 * Placements resolve to ad zones, and reward names resolve to reward items, through copied maps
 * with optional defaults. getAd builds a fresh ad for the zone, attaches a per-placement listener
 * and succeeds only if the ad reports ready. The global reward and availability listeners live in
 * static fields so that destroy or a later instance can unregister them.
 */
package com.nordanix.plugins.aads.video;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.aads.SimpleReward;
import com.nordanix.plugins.aads.util.Common;
import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyInterstitialAd;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * Manages calls to AdColony SDK.
 */
public class AdColonyManager extends VideoAdsManager {

    /**
     * Tag passed with every preload, start, finish, failure and reward report from this manager.
     */
    private static final String SOURCE = "adcolony";

    private final XLogger mLog = getLogger();
    private final AAdsPlatformEnvironment mPlatformEnvironment;
    private final String mAppId;
    // Maps placement to AdColony ad zone ID
    private final String mDefaultAdZone;
    /**
     * Copied in the constructor, so later changes to the caller's map have no effect here; read
     * through getAdZone with mDefaultAdZone as fallback.
     */
    private final Map<String, String> mPlacementToAdZone;
    // Maps AdColony reward name to app reward item ID
    private final String mDefaultRewardItem;
    /**
     * Copied like the zone map; read through getRewardItem with mDefaultRewardItem as fallback.
     */
    private final Map<String, String> mRewardNameToRewardItem;
    /**
     * Comma-joined key:value pairs built once in the constructor, e.g. "version:1.0,store:google";
     * pair order follows HashMap iteration.
     */
    private final String mClientOptions;
    /**
     * Applied to the SDK during init only when non-empty.
     */
    private String mCustomId;

    /**
     * Assigned by initCore and null until then; Guava's transform rejects a null input, so the
     * chained calls depend on initCore having run.
     */
    private ListenableFuture<?> mInitializedFuture;
    /**
     * Volatile because destroyCore writes it and the init runnable reads it on the UI thread,
     * which may be a different thread.
     */
    private volatile boolean mDestroyed;

    /**
     * The environment, app id and both maps are required; the default zone, default reward item,
     * custom id and store may be null. The constructor already reads the current activity's
     * package info, so the environment must supply an activity by this point.
     */
    public AdColonyManager(
            AAdsPlatformEnvironment platformEnvironment,
            String appId,
            String defaultAdZone,
            Map<String, String> placementToAdZone,
            String defaultRewardItem,
            Map<String, String> rewardNameToRewardItem,
            String customId,
            String store) {
        super(getLogger());

        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(appId != null, "appId == null");
        Common.require(placementToAdZone != null, "placementToAdZone == null");
        Common.require(rewardNameToRewardItem != null, "rewardNameToRewardItem == null");

        mPlatformEnvironment = platformEnvironment;
        mAppId = appId;
        mDefaultAdZone = defaultAdZone;
        mPlacementToAdZone = new HashMap<>(placementToAdZone);
        mDefaultRewardItem = defaultRewardItem;
        mRewardNameToRewardItem = new HashMap<>(rewardNameToRewardItem);
        mCustomId = customId;

        // Setup client options
        Map<String, String> options = new HashMap<>();
        options.put("version", getPackageVersionName());
        // Only these two store values are passed on; any other value, including null, leaves the
        // store option out.
        if (TextUtils.equals(store, "google") || TextUtils.equals(store, "amazon")) {
            options.put("store", store);
        }

        mClientOptions = buildClientOptions(options);
    }

    private static XLogger getLogger() {
        return XLoggerFactory.getXLogger(AdColonyManager.class);
    }

    /**
     * A null key returns the default without a lookup, and so does a missing or null-valued key.
     * For example, with {"menu":"z1"}, "menu" gives "z1" and "shop" gives the default.
     */
    private static String getWithDefault(Map<String, String> map, String key, String defaultValue) {
        String ret = defaultValue;

        if (key != null) {
            ret = map.get(key);
            if (ret == null) {
                ret = defaultValue;
            }
        }

        return ret;
    }

    /**
     * Static, so they outlive the instance that registered them and are shared across instances.
     */
    private static AdColonyV4VCListener sAdColonyRewardListener;
    private static AdColonyAdAvailabilityListener sAdColonyAvailabilityListener;

    /**
     * Any other ad type counts as not ready.
     */
    private static boolean isReady(AdColonyAd ad) {
        boolean ret = false;

        if (ad instanceof AdColonyV4VCAd) {
            ret = ((AdColonyV4VCAd) ad).isReady();
        } else if (ad instanceof AdColonyInterstitialAd) {
            ret = ((AdColonyInterstitialAd) ad).isReady();
        }

        return ret;
    }

    /**
     * Dispatches to the concrete type's show(); other types are rejected with
     * IllegalArgumentException.
     */
    private static void show(AdColonyAd ad) {
        Common.require(ad != null, "ad == null");

        if (ad instanceof AdColonyV4VCAd) {
            ((AdColonyV4VCAd) ad).show();
        } else if (ad instanceof AdColonyInterstitialAd) {
            ((AdColonyInterstitialAd) ad).show();
        } else {
            final String m = String.format("Unknown ad type %s", ad.getClass());
            throw new IllegalArgumentException(m);
        }
    }

    /**
     * Returns the object handed back by the SDK's withListener, and callers use it instead of the
     * original ad.
     */
    private static AdColonyAd withListener(AdColonyAd ad, AdColonyAdListener listener) {
        Common.require(ad != null, "ad == null");
        Common.require(listener != null, "listener == null");

        final AdColonyAd ret;
        if (ad instanceof AdColonyV4VCAd) {
            ret = ((AdColonyV4VCAd) ad).withListener(listener);
        } else if (ad instanceof AdColonyInterstitialAd) {
            ret = ((AdColonyInterstitialAd) ad).withListener(listener);
        } else {
            String m = String.format("Unknown ad type %s", ad.getClass());
            throw new IllegalArgumentException(m);
        }

        return ret;
    }

    private static String buildClientOptions(Map<String, String> options) {
        StringBuilder sb = new StringBuilder();

        boolean first = true;
        for (Map.Entry<String, String> kv : options.entrySet()) {
            if (!first) {
                sb.append(",");
            }
            first = false;

            sb.append(kv.getKey()).append(":").append(kv.getValue());
        }

        return sb.toString();
    }

    @Override
    protected void initCore() {
        // The returned future is what resumeCore, pauseCore and getAd wait on.
        mInitializedFuture = Common.runFutureOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Do AdColony init asynchronously, unless destroy came first: its listeners would
                // then stay registered
                if (mDestroyed) {
                    return;
                }

                // ZoneConfig from mapping
                Collection<String> zonesSet = new HashSet<>(mPlacementToAdZone.values());

                // Add default ZoneConfig if any
                if (mDefaultAdZone != null) {
                    zonesSet.add(mDefaultAdZone);
                }

                String[] zones = new String[zonesSet.size()];

                zonesSet.toArray(zones);

                // The custom ID is set before configure so it is in place when the SDK starts.
                if (!TextUtils.isEmpty(mCustomId)) {
                    AdColony.setCustomID(mCustomId);
                }

                AdColony.configure(mPlatformEnvironment.getCurrentActivity(),
                        mClientOptions, mAppId, zones);

                // A non-null static here means an earlier instance never ran destroyCore; its
                // listener is removed so that only this instance's listeners stay registered.
                if (sAdColonyRewardListener != null) {
                    mLog.warn("AdColony reward listener got stuck! Has not destroyed old instance?");
                    AdColony.removeV4VCListener(sAdColonyRewardListener);
                    sAdColonyRewardListener = null;
                }
                if (sAdColonyAvailabilityListener != null) {
                    mLog.warn("AdColony availability listener got stuck! Has not destroyed old instance?");
                    AdColony.removeAdAvailabilityListener(sAdColonyAvailabilityListener);
                    sAdColonyAvailabilityListener = null;
                }

                // Register global listeners
                final AdColonyV4VCListener acListener = new AdColonyV4VCListener() {
                    @Override
                    public void onAdColonyV4VCReward(AdColonyV4VCReward adColonyV4VCReward) {
                        // Unsuccessful rewards are dropped without logging.
                        if (adColonyV4VCReward.success()) {
                            final int amount = adColonyV4VCReward.amount();
                            // The reward name is mapped to the app reward item
                            final String item = getRewardItem(adColonyV4VCReward.name());

                            if (item != null) {
                                onVideoRewardReceived(new SimpleReward(SOURCE, amount, item));
                            } else {
                                mLog.warn("Reward {} is ignored because mapping is not provided",
                                        adColonyV4VCReward.name());
                            }
                        }
                    }
                };
                final AdColonyAdAvailabilityListener availabilityListener = new AdColonyAdAvailabilityListener() {
                    @Override
                    public void onAdColonyAdAvailabilityChange(boolean available, String zoneId) {
                        // Only logged
                        mLog.entry(available, zoneId);
                    }
                };

                // Kept statically so destroyCore, or the next init, can remove exactly these
                // objects from the SDK.
                sAdColonyRewardListener = acListener;
                AdColony.addV4VCListener(acListener);
                sAdColonyAvailabilityListener = availabilityListener;
                AdColony.addAdAvailabilityListener(availabilityListener);
            }
        });
    }

    @Override
    protected void destroyCore() {
        // Runs off the init future; if destroy comes before init has run on the UI thread, the
        // flag keeps init from registering listeners afterwards.
        mDestroyed = true;
        // Listeners are removed right away, even if init is still queued; in that case the fields
        // are null here and the mDestroyed flag stops init from adding them later.
        if (sAdColonyRewardListener != null) {
            AdColony.removeV4VCListener(sAdColonyRewardListener);
            sAdColonyRewardListener = null;
        }

        if (sAdColonyAvailabilityListener != null) {
            AdColony.removeAdAvailabilityListener(sAdColonyAvailabilityListener);
            sAdColonyAvailabilityListener = null;
        }

        // The base class's destroy runs last, after the SDK listeners are gone.
        super.destroyCore();
    }

    @Override
    protected void resumeCore() {
        // The resulting future is not kept. If init failed, the function never runs and nothing is
        // reported.
        Futures.transform(mInitializedFuture, new Function<Object, Object>() {
            @Override
            public Object apply(Object input) {
                AdColony.resume(mPlatformEnvironment.getCurrentActivity());
                return null;
            }
        });
    }

    @Override
    protected void pauseCore() {
        // Same deferral as resumeCore: the SDK is paused only after init has succeeded.
        Futures.transform(mInitializedFuture, new Function<Object, Object>() {
            @Override
            public Object apply(Object input) {
                AdColony.pause();
                return null;
            }
        });
    }

    @Override
    protected void preloadCore(final String placement) {
        // Preload by requesting a video
        Futures.addCallback(getAd(placement), new FutureCallback<AdColonyAd>() {
            @Override
            public void onSuccess(AdColonyAd result) {
                onVideoPreloaded(SOURCE, placement);
            }

            @Override
            public void onFailure(Throwable t) {
                onVideoFailed(SOURCE, placement, t);
            }
        });
    }

    @Override
    protected void showCore(final String placement) {
        // Failures from getAd, including not-ready or an unknown zone, and exceptions thrown by
        // show() all end in onVideoFailed. Success needs no action because start and finish arrive
        // through AdColonyAdListenerImpl.
        Futures.addCallback(Futures.transform(getAd(placement), new Function<AdColonyAd, Object>() {
            @Override
            public Object apply(AdColonyAd from) {
                show(from);
                return null;
            }
        }), new FutureCallback<Object>() {
            @Override
            public void onSuccess(Object result) {}

            @Override
            public void onFailure(Throwable t) {
                onVideoFailed(SOURCE, placement, t);
            }
        });
    }

    /**
     * Returns an empty string when the package is not found, so the version option is still
     * present but blank.
     */
    private String getPackageVersionName() {
        Context context = mPlatformEnvironment.getCurrentActivity();
        String versionName;

        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0
                    );
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            mLog.warn("Couldn't get package name", e);
            versionName = "";
        }

        return versionName;
    }

    private String getRewardItem(String rewardName) {
        return getWithDefault(mRewardNameToRewardItem, rewardName, mDefaultRewardItem);
    }

    private String getAdZone(String placement) {
        return getWithDefault(mPlacementToAdZone, placement, mDefaultAdZone);
    }

    /**
     * Runs after init succeeds. It resolves the zone, builds a V4VC or plain video ad, attaches a
     * listener for this placement and checks readiness; each failure becomes a failed future
     * rather than a thrown exception.
     */
    private ListenableFuture<AdColonyAd> getAd(final String placement) {
        // Construct and prepare an ad once initialized and then return it
        // asynchronously
        return Futures.transform(mInitializedFuture, new AsyncFunction<Object, AdColonyAd>() {
            @Override
            public ListenableFuture<AdColonyAd> apply(Object input) {
                // Null only when the placement is unmapped and there is no default zone.
                final String adZone = getAdZone(placement);
                final ListenableFuture<AdColonyAd> ret;

                if (adZone == null) {
                    final String m = String.format("No ad zone for placement %s", placement);
                    ret = Futures.immediateFailedFuture(new IllegalArgumentException(m));
                } else {
                    final AdColonyAd ad;
                    // For V4VC zones the remaining-view count is checked before an ad is built;
                    // zero or a negative count fails immediately.
                    if (AdColony.isZoneV4VC(adZone)) {
                        final int available = AdColony.getRemainingV4VCForZone(adZone);
                        mLog.debug("AdColony v4vc zone {}, available={}", adZone, available);

                        if (available <= 0) {
                            return Futures.immediateFailedFuture(new Exception("No ads available"));
                        }

                        ad = new AdColonyV4VCAd(adZone);
                    } else {
                        ad = new AdColonyVideoAd(adZone);
                    }

                    final AdColonyAd listenedAd = withListener(ad,
                            new AdColonyAdListenerImpl(placement)
                            );

                    // isReady() is timed because it can block. For example, 2,500,000,000 ns ×
                    // 1e-6 = 2500 ms, which is over 2000, so a warning is logged with an exception
                    // that carries the stack trace.
                    final long start = System.nanoTime();
                    boolean isReady = isReady(listenedAd);
                    final long end = System.nanoTime();
                    final double tookMs = (end - start) * 1e-6;

                    if (tookMs > 2000) {
                        final String m = String.format("isReady() for zone %s completed in %fms",
                                adZone, tookMs
                                );
                        mLog.warn(m, new Exception("isReady() has blocked"));
                    }

                    if (isReady) {
                        ret = Futures.immediateFuture(listenedAd);
                    } else {
                        ret = Futures.immediateFailedFuture(new Exception("Not ready"));
                    }
                }

                return ret;
            }
        });
    }

    /**
     * One instance per getAd call; it carries the placement so SDK callbacks can be reported
     * against it.
     */
    private class AdColonyAdListenerImpl implements AdColonyAdListener {
        private final String mPlacement;

        public AdColonyAdListenerImpl(String placement) {
            mPlacement = placement;
        }

        @Override
        public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
            // By De Morgan, finished is true only when the ad was shown and was not canceled,
            // no-fill or skipped.
            final boolean finished = !(
                    !ad.shown()
                    || ad.canceled()
                    || ad.noFill()
                    || ad.skipped()
                    );

            onVideoFinished(SOURCE, mPlacement, finished);
        }

        @Override
        public void onAdColonyAdStarted(AdColonyAd ad) {
            onVideoStarted(SOURCE, mPlacement);
        }
    }
}

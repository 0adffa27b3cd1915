/*
 * Fans each analytics call out to a list of IAnalytics backends, passing st1 to st3 through
 * Common.emptyToNull. Session starts and stops are counted, so backends get startSession only when
 * the count rises to 1 and stopSession only when it falls back to 0. The higher-level log methods
 * hand this instance to AnalyticsHelper. On app start, the device tier from the analytics data map
 * is logged and the instance subscribes to the event bus. destroy unsubscribes, closes any open
 * session and empties the backend list.
 */
package com.nordanix.plugins.gluanalytics;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.EventBus;
import com.nordanix.plugins.gluanalytics.util.Subscriber;
import com.nordanix.plugins.gluanalytics.util.log.YLogger;
import com.nordanix.plugins.gluanalytics.util.log.YLoggerFactory;
import com.nordanix.plugins.gluanalytics.util.log.YLoggers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Composition of IAnalytics
 * 
 */
public class Analytics implements IAnalytics, IAnalyticsParametersGetter, IUserIdentifierSetter {

	/**
	 * Records method traces and lifecycle warnings about unbalanced start and stop calls.
	 */
	private final YLogger mLog = YLoggerFactory.getLogger(getClass());
	
	// Data
	private final IAnalyticsParametersGetter mGetter;
	/**
	 * Subscribed to on app start and unsubscribed from in destroy.
	 */
	private final EventBus mEventBus;
	// The bus holds its subscriber weakly, so this instance keeps it for as long as it lives.
	private Subscriber mSubscriber;
	/**
	 * Read for DEVICE_TIER and DEVICE_TIER_FALLBACK on app start, and passed to
	 * AnalyticsHelper.logDeviceTier.
	 */
	private Map<Integer, String> mAnalyticsData;
	/**
	 * False until the first no-argument startSession flips it, so only that call reports
	 * appStarted as true.
	 */
	private final AtomicBoolean mAppStarted;
	
	// Analytics
	private final Collection<IAnalytics> mAnalytics;
	/**
	 * Open starts not yet matched by a stop, guarded by this. It goes negative when stop comes
	 * without a start.
	 */
	private int mSessionStarts;
	
	
	public Analytics(
		final Iterable<IAnalytics> analytics,
		final IAnalyticsParametersGetter parametersGetter,
		final EventBus eventBus,
		final Map<Integer, String> analyticsData
	) {
		// Initialize
		mEventBus = eventBus;
		mAnalyticsData = CollectionUtil.shallowClone(analyticsData);
		
		// Set up analytics
		mAnalytics = new ArrayList<>();
		// The backends are copied into a list owned here, so destroy can clear it without touching
		// the caller's iterable; iteration order is kept.
		for (final IAnalytics a : analytics) {
			mAnalytics.add(a);
		}
		
		// Set up parameters getter
		mGetter = parametersGetter;
		
		// Set up started bool
		mAppStarted = new AtomicBoolean();
	}
	
	/**
	 * Every backend receives the same parameters map instance, in list order.
	 */
	private void doLogEvent(String name, String st1, String st2, String st3, Integer value, Integer level, Map<String, ? extends Object> parameters) {
		
		for (final IAnalytics a : mAnalytics) {
			a.logEvent(
				name
				, Common.emptyToNull(st1)
				, Common.emptyToNull(st2)
				, Common.emptyToNull(st3)
				, value
				, level
				, parameters
				);
		}
	}
	
	private void doStopSession(Iterable<IAnalytics> analytics) {
		
		for (final IAnalytics a : analytics) {
			a.stopSession();
		}
	}
	
	private void doTrackRevenueInUsd(double revenueInUsd, String st1, String st2, String st3, Map<String, ? extends Object> parameters) {
		
		for (final IAnalytics a : mAnalytics) {
			a.trackRevenueInUsd(
				revenueInUsd
				, Common.emptyToNull(st1)
				, Common.emptyToNull(st2)
				, Common.emptyToNull(st3)
				, parameters);
		}
	}
	
	private void logDeviceTier(String deviceTier, String fallback) {
		AnalyticsHelper.logDeviceTier(this, mAnalyticsData, deviceTier, fallback);
	}
	
	public void destroy() {

		YLoggers.method(mLog);
		
		// Unsubscribes before the backends are stopped and cleared.
		mEventBus.unsubscribe(this);
		
		final int starts;
		// The count is read and reset under the lock, and the backends are stopped outside it.
		synchronized (this) {
			starts = mSessionStarts;
			mSessionStarts = 0;
		}
		// Any open sessions collapse into one stopSession per backend. Two unmatched starts log
		// one warning with v=2 and then stop once. A zero or negative count stops nothing.
		if (starts > 0) {
			if (starts > 1) {
				mLog.w("LIFECYCLE", "DESTROY", "ERROR", "m", "stop-session-early", "v", starts);
			}
			doStopSession(mAnalytics);
		}
		
		// After this, every call reaches no backend.
		mAnalytics.clear();

	}
	
	@Override
	public String getAnalyticsApplicationName() {
		final String value = mGetter.getAnalyticsApplicationName();
		// A null from the getter becomes "", and the two getters that follow do the same.
		return value != null ? value : "";
	}
	
	@Override
	public String getAnalyticsDeviceIdentifier() {
		final String value = mGetter.getAnalyticsDeviceIdentifier();
		return value != null ? value : "";
	}

	@Override
	public String getAnalyticsEnvironment() {
		final String value = mGetter.getAnalyticsEnvironment();
		return value != null ? value: "";
	}
	
	public void logAdvertisementClicked(String gamePlacement, String network, String adType, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logAdvertisementClicked(this, gamePlacement, network, adType, extraAttributes);
	}
	
	public void logAdvertisementDismissed(String gamePlacement, String network, String adType, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logAdvertisementDismissed(this, gamePlacement, network, adType, extraAttributes);
	}
	
	public void logAdvertisementLoaded(String gamePlacement, String network, boolean requestFilled, String adType, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logAdvertisementLoaded(this, gamePlacement, network, requestFilled, adType, extraAttributes);
	}
	
	public void logAdvertisementShown(String gamePlacement, String network, String adType, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logAdvertisementShown(this, gamePlacement, network, adType, extraAttributes);
	}
	
	public void logCurrencySink(
		final int amount
		, final String currency
		, final String item
		, final String itemCategory
		, final String missionId
		, final String missionType
		, String missionTier
		, int hcBalance
		, int scBalance
		, int tigInSeconds
		, Map<String, ?> extraAttributes
		)
	{
		AnalyticsHelper.logCurrencySink(this,
            amount,
            currency,
            item,
            itemCategory,
            missionId,
            missionType,
            missionTier,
            hcBalance,
            scBalance,
            tigInSeconds,
            extraAttributes
        );
	}
	
	public void logCurrencySource(
        final int amount
        , final String currency
        , final String source
        , final String sourceType
        , final String missionId
        , final String missionType
        , String missionTier
        , int hcBalance
        , int scBalance
        , int tigInSeconds
        , Map<String, ?> extraAttributes
        )
	{
        AnalyticsHelper.logCurrencySource(this,
            amount,
            currency,
            source,
            sourceType,
            missionId,
            missionType,
            missionTier,
            hcBalance,
            scBalance,
            tigInSeconds,
            extraAttributes
        );
	}
	@Override
	public void logEvent(
		String name,
		String st1,
		String st2,
		String st3,
		Integer value,
		Integer level,
		Map<String, ? extends Object> parameters) {
		doLogEvent(name, st1, st2, st3, value, level, parameters);		
	}
	
	public void logInAppPurchaseInCents(int priceInCents, String iapPack, String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logInAppPurchaseInCents(this, priceInCents, iapPack, missionId, missionType, missionTier, hcBalance, scBalance, tigInSeconds, extraAttributes);
	}
	
	public void logInAppPurchaseInUsd(double priceInUsd, String iapPack, String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logInAppPurchaseInUsd(this, priceInUsd, iapPack, missionId, missionType, missionTier, hcBalance, scBalance, tigInSeconds, extraAttributes);
	}
	
	public void logMissionCompleted(String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logMissionCompleted(this, missionId,missionType,missionTier,hcBalance,scBalance,tigInSeconds,extraAttributes);
	}
	
	public void logMissionFailed(String missionId, String missionType, String missionTier, String failureReason, int hcBalance, int scBalance, int tigInSeconds, Map<String, ?> extraAttributes) {
		// AnalyticsHelper.logMissionFailed takes failureReason first, so the arguments are
		// reordered relative to this method's signature.
		AnalyticsHelper.logMissionFailed(this, failureReason,missionId,missionType,missionTier,hcBalance,scBalance,tigInSeconds,extraAttributes);
	}
	
	public void logMissionStarted(String missionId, String missionType, String missionTier, int hcBalance, int scBalance, int tigInSeconds, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logMissionStarted(this, missionId,missionType,missionTier,hcBalance,scBalance,tigInSeconds,extraAttributes);
	}
	
	public void logTutorialStepCompleted(String yaTid, int stepNumber, String tutorialId, int tigInSeconds, Map<String, ?> extraAttributes) {
		AnalyticsHelper.logTutorialStepCompleted(this, yaTid,stepNumber,tutorialId,tigInSeconds,extraAttributes);
	}

	@Override
	public void setUserIdentifier(String value) {
		// Only backends that also implement IUserIdentifierSetter receive the id; the others are
		// skipped without notice.
		for (final IAnalytics a : mAnalytics) {
			if (a instanceof IUserIdentifierSetter) {
				((IUserIdentifierSetter)a).setUserIdentifier(value);
			}
		}
	}
	
	public void startSession() {
		// getAndSet makes only the first call on this instance pass true, even under concurrent
		// calls. The first call passes true and every later one passes false.
		startSession(! mAppStarted.getAndSet(true));
	}
	
	@Override
	public void startSession(boolean appStarted) {

		YLoggers.method(mLog, appStarted);
		
		final int starts;
		synchronized (this) {
			// Math.max clamps a negative count left by unmatched stops. A count of -1 becomes 1,
			// so the backends are started again.
			final int n = Math.max(0, mSessionStarts) + 1;
			starts = mSessionStarts = n;
		}
		
		// Only the change to 1 starts the backends; nested starts just raise the count.
		if (starts == 1) {
			for (final IAnalytics a : mAnalytics) {
				a.startSession(appStarted);
			}
		}
		
		// This follows the appStarted argument, not the count, so it runs even when the backends
		// were already running.
		if (appStarted) {
			final String deviceTier = mAnalyticsData.get(AnalyticsData.DEVICE_TIER);
			final String deviceTierFallback = mAnalyticsData.get(AnalyticsData.DEVICE_TIER_FALLBACK);
			// The tier is logged only when it is non-empty; the fallback may be null.
			if (! TextUtils.isEmpty(deviceTier)) {
				logDeviceTier(deviceTier, deviceTierFallback);
			}
			mSubscriber = AnalyticsSubscriber.subscribe(mEventBus, this, this);
		}

	}
	
	@Override
	public void stopSession() {

		YLoggers.method(mLog);
		
		final int starts;
		synchronized (this) {
			// A count of 1 goes to 0 and stops the backends. A count of 0 goes to -1 and only logs
			// a warning.
			starts = -- mSessionStarts;
		}
		if (starts == 0) {
			doStopSession(mAnalytics);
		} else if (starts < 0) {
			mLog.w("LIFECYCLE", "STOP", "ERROR", "m", "no-matching-start-for-stop", "v", starts);
		}

	}
	
	@Override
	public void trackRevenueInUsd(double revenueInUsd, String st1, String st2, String st3, Map<String, ? extends Object> parameters) {
		doTrackRevenueInUsd(revenueInUsd, st1, st2, st3, parameters);
	}
}

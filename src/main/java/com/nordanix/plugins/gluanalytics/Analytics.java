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

	private final YLogger mLog = YLoggerFactory.getLogger(getClass());
	
	// Data
	private final IAnalyticsParametersGetter mGetter;
	private final EventBus mEventBus;
	// The bus holds its subscriber weakly, so this instance keeps it for as long as it lives.
	private Subscriber mSubscriber;
	private Map<Integer, String> mAnalyticsData;
	private final AtomicBoolean mAppStarted;
	
	// Analytics
	private final Collection<IAnalytics> mAnalytics;
	/**
	 * Counts nested startSession calls; providers start only on the first and stop only when it
	 * returns to zero.
	 */
	private int mSessionStarts;
	
	
	public Analytics(
		final Iterable<IAnalytics> analytics,
		final IAnalyticsParametersGetter pg,
		final EventBus eb,
		final Map<Integer, String> analyticsData
	) {
		// Initialize
		mEventBus = eb;
		// Takes its own copy, so later changes to the caller's map do not reach this object.
		mAnalyticsData = CollectionUtil.shallowClone(analyticsData);
		
		// Set up analytics
		mAnalytics = new ArrayList<>();
		// The providers are copied once here; later changes to the iterable are not seen.
		for (final IAnalytics a : analytics) {
			mAnalytics.add(a);
		}
		
		// Set up parameters getter
		mGetter = pg;
		
		// Set up started bool
		mAppStarted = new AtomicBoolean();
	}
	
	private void doLogEvent(String eventId, String category, String itemName, String itemIndex, Integer amount, Integer quantity, Map<String, ? extends Object> parameters) {
		
		for (final IAnalytics a : mAnalytics) {
			a.logEvent(
				eventId
				, Common.emptyToNull(category)
				, Common.emptyToNull(itemName)
				, Common.emptyToNull(itemIndex)
				, amount
				, quantity
				, parameters
				);
		}
	}
	
	private void doStopSession(Iterable<IAnalytics> as) {
		
		for (final IAnalytics a : as) {
			a.stopSession();
		}
	}
	
	private void doTrackRevenueInUsd(double revenueInUsd, String itemName, String itemIndex, String transactionId, Map<String, ? extends Object> parameters) {
		
		for (final IAnalytics a : mAnalytics) {
			a.trackRevenueInUsd(
				revenueInUsd
				, Common.emptyToNull(itemName)
				, Common.emptyToNull(itemIndex)
				, Common.emptyToNull(transactionId)
				, parameters);
		}
	}
	
	private void logDeviceTier(String v, String fallback) {
		AnalyticsHelper.logDeviceTier(this, mAnalyticsData, v, fallback);
	}
	
	public void destroy() {

		YLoggers.method(mLog);
		
		mEventBus.unsubscribe(this);
		
		final int starts;
		// The count is read and reset under the lock so a concurrent stop cannot stop the
		// providers a second time.
		synchronized (this) {
			starts = mSessionStarts;
			mSessionStarts = 0;
		}
		if (starts > 0) {
			// More than one open start means stops were missing; the providers are still stopped
			// only once.
			if (starts > 1) {
				mLog.w("LIFECYCLE", "DESTROY", "ERROR", "m", "stop-session-early", "v", starts);
			}
			doStopSession(mAnalytics);
		}
		
		// After destroy, every call fans out to no providers.
		mAnalytics.clear();

	}
	
	@Override
	public String getAnalyticsApplicationName() {
		final String v = mGetter.getAnalyticsApplicationName();
		return v != null ? v : "";
	}
	
	@Override
	public String getAnalyticsDeviceIdentifier() {
		final String v = mGetter.getAnalyticsDeviceIdentifier();
		return v != null ? v : "";
	}

	@Override
	public String getAnalyticsEnvironment() {
		final String v = mGetter.getAnalyticsEnvironment();
		return v != null ? v: "";
	}
	
	public void logAdvertisementClicked(String fmt, String store, String id, Map<String, ?> params) {
		AnalyticsHelper.logAdvertisementClicked(this, fmt, store, id, params);
	}
	
	public void logAdvertisementDismissed(String fmt, String store, String id, Map<String, ?> params) {
		AnalyticsHelper.logAdvertisementDismissed(this, fmt, store, id, params);
	}
	
	public void logAdvertisementLoaded(String fmt, String store, boolean success, String id, Map<String, ?> params) {
		AnalyticsHelper.logAdvertisementLoaded(this, fmt, store, success, id, params);
	}
	
	public void logAdvertisementShown(String fmt, String store, String id, Map<String, ?> params) {
		AnalyticsHelper.logAdvertisementShown(this, fmt, store, id, params);
	}
	
	public void logCurrencySink(
		final int amount
		, final String flowType
		, final String currency
		, final String transactionType
		, final String itemType
		, final String itemId
		, String location
		, int endingBalance
		, int skuPrice
		, int skuQuantity
		, Map<String, ?> extras
		)
	{
		AnalyticsHelper.logCurrencySink(this,
            amount,
            flowType,
            currency,
            transactionType,
            itemType,
            itemId,
            location,
            endingBalance,
            skuPrice,
            skuQuantity,
            extras
        );
	}
	
	public void logCurrencySource(
        final int amount
        , final String flowType
        , final String currency
        , final String transactionType
        , final String itemType
        , final String itemId
        , String location
        , int endingBalance
        , int skuPrice
        , int skuQuantity
        , Map<String, ?> extras
        )
	{
        AnalyticsHelper.logCurrencySource(this,
            amount,
            flowType,
            currency,
            transactionType,
            itemType,
            itemId,
            location,
            endingBalance,
            skuPrice,
            skuQuantity,
            extras
        );
	}
	@Override
	public void logEvent(
		String eventId,
		String category,
		String itemName,
		String itemIndex,
		Integer amount,
		Integer quantity,
		Map<String, ? extends Object> parameters) {
		doLogEvent(eventId, category, itemName, itemIndex, amount, quantity, parameters);		
	}
	
	public void logInAppPurchaseInCents(int usdCents, String itemName, String itemId, String transId, String currencyType, int cookies, int endingBalance, int quantity, Map<String, ?> userInfo) {
		AnalyticsHelper.logInAppPurchaseInCents(this, usdCents, itemName, itemId, transId, currencyType, cookies, endingBalance, quantity, userInfo);
	}
	
	public void logInAppPurchaseInUsd(double usd, String itemName, String itemId, String transId, String currencyType, int cookies, int endingBalance, int quantity, Map<String, ?> userInfo) {
		AnalyticsHelper.logInAppPurchaseInUsd(this, usd, itemName, itemId, transId, currencyType, cookies, endingBalance, quantity, userInfo);
	}
	
	public void logMissionCompleted(String mn, String ms, String mt, int diff, int gender, int stars, Map<String, ?> userInfo) {
		AnalyticsHelper.logMissionCompleted(this, mn,ms,mt,diff,gender,stars,userInfo);
	}
	
	public void logMissionFailed(String mn, String ms, String mt, String failure, int diff, int gender, int stars, Map<String, ?> userInfo) {
		AnalyticsHelper.logMissionFailed(this, failure,mn,ms,mt,diff,gender,stars,userInfo);
	}
	
	public void logMissionStarted(String mn, String ms, String mt, int difficulty, int gender, int stars, Map<String, ?> userInfo) {
		AnalyticsHelper.logMissionStarted(this, mn,ms,mt,difficulty,gender,stars,userInfo);
	}
	
	public void logTutorialStepCompleted(String episode, int episodeId, String details, int stepId, Map<String, ?> userInfo) {
		AnalyticsHelper.logTutorialStepCompleted(this, episode,episodeId,details,stepId,userInfo);
	}

	@Override
	public void setUserIdentifier(String value) {
		for (final IAnalytics a : mAnalytics) {
			if (a instanceof IUserIdentifierSetter) {
				((IUserIdentifierSetter)a).setUserIdentifier(value);
			}
		}
	}
	
	public void startSession() {
		// Only the first call on this instance passes true, so the device-tier event and event-bus
		// subscription happen once.
		startSession(! mAppStarted.getAndSet(true));
	}
	
	@Override
	public void startSession(boolean appStarted) {

		YLoggers.method(mLog, appStarted);
		
		final int starts;
		synchronized (this) {
			// A negative count left by unmatched stops is reset, so the next start is again
			// treated as the first.
			final int n = Math.max(0, mSessionStarts) + 1;
			starts = mSessionStarts = n;
		}
		
		// Providers are notified outside the lock; only the first nested start reaches them.
		if (starts == 1) {
			for (final IAnalytics a : mAnalytics) {
				a.startSession(appStarted);
			}
		}
		
		if (appStarted) {
			final String deviceTier = mAnalyticsData.get(AnalyticsData.DEVICE_TIER);
			final String deviceTierFallback = mAnalyticsData.get(AnalyticsData.DEVICE_TIER_FALLBACK);
			// The tier is logged only when present; the fallback may be null.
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
			// A stop with no matching start drives the count negative; the warning below fires and
			// the providers are not stopped.
			starts = -- mSessionStarts;
		}
		if (starts == 0) {
			doStopSession(mAnalytics);
		} else if (starts < 0) {
			mLog.w("LIFECYCLE", "STOP", "ERROR", "m", "no-matching-start-for-stop", "v", starts);
		}

	}
	
	@Override
	public void trackRevenueInUsd(double revenueInUsd, String itemName, String itemIndex, String transactionId, Map<String, ? extends Object> parameters) {
		doTrackRevenueInUsd(revenueInUsd, itemName, itemIndex, transactionId, parameters);
	}
}

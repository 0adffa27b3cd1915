package com.nordanix.plugins.anotificationmanager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.provider.Settings.Secure;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GluNotification {

	// Static members
	private static final String TAG = "ateam.anotificationmanager.GluNotification";

	// Member data
	private String mNotificationEntry;
	private String mSource;
	private boolean mEntryParsingSuccess;

	private long mTimeInMillis;
	private String mMessage;
	private String mUriString;

	private String mAndroidId;
	private String mVersionName;
	private String mVersionCode;
	private String mAndroidIdOrVersionFilter;

	private SharedPreferences mSprefs;
	private String mInternalFilesPath;
	private String mImageUrl;

	public GluNotification(String notificationEntry, String source) {
		log("GluNotification(" + notificationEntry + "," + source + ")");

		try {
			mNotificationEntry = notificationEntry;
			mSource = source;

			// Parsing runs before any Context is available, so only the entry text is used here; a
			// thrown exception leaves mEntryParsingSuccess false and the notification is never
			// scheduled.
			mEntryParsingSuccess = parseNotificationEntry();
		} catch (Exception e) {
			// FIXME under high level of error we will populate the logcat. Maybe we need to move
			// this to a Debug mechanism
			log("Error while parsing notification data!", e);
		}
	}

	// GETTER SECTION
	public String getMessage() {
		return mMessage;
	}

	public String getSource() {
		return mSource;
	}

	public long getTimeInMillis() {
		return mTimeInMillis;
	}

	public String getUriString() {
		return mUriString;
	}

	// SETTER SECTION
	public void setTimeInMillis(long timeInMillis) {
		mTimeInMillis = timeInMillis;
	}

	// Public API
	public void scheduleNotification(Context context) throws NameNotFoundException, ParseException {
		log("scheduleNotification(" + context + ")");

		// Covers both a rejected entry and one whose parse threw in the constructor.
		if (!mEntryParsingSuccess) {
			log("Parsing notification entry failed! Will not be scheduling notification at this point...",
					null);
			return;
		}

		// Must run before the filters, which read the Android ID, version values and preferences
		// set here.
		initMemberData(context);

		// Apply filters
		if (!applyAllFilters()) {
			return;
		}

		// Start (async) downloading of image
		downloadNotificationImage(context);

		// Schedule notification
		setNotificationAlarmAndUpdateLogFile(context);

	}

	// PRIVATE API
	private boolean applyAllFilters() throws NameNotFoundException {

		if (!isNotificationForThisVersion()) {
			return false;
		}

		// If message is empty, then don't publish anything
		if (!isNotificationMessageValid()) {
			return false;
		}

		if (!isNotificationTimeValid()) {
			return false;
		}

		return true;
	}

	private void downloadNotificationImage(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			log("API level is not at least 16. API: " + Build.VERSION.SDK_INT);
			return;
		}

		// Fetch images to display: No need to check internet connection, the service will take
		// care of it

		// Can only show images on Jelly bean and above 4.1+
		if (!TextUtils.isEmpty(mImageUrl)) {
			log("imageURL found: " + mImageUrl + " attempting to fetch...");

			Intent downloaderServiceIntent = new Intent(context, DownloaderService.class);
			downloaderServiceIntent.setAction("DOWNLOAD_INTO_FILE");
			downloaderServiceIntent.putExtra("dataURL", mImageUrl);
			downloaderServiceIntent.putExtra("dataPath",
					getAbsolutePathForFileName(Long.toString(mTimeInMillis)));

			context.startService(downloaderServiceIntent);
		} else {
			log("ImageUrl is empty! Will not download image for notification", null);
		}
	}

	private String getAbsolutePathForFileName(String fileName) {
		return new File(mInternalFilesPath, fileName + ".image").getAbsolutePath();
	}

	private String getLocalizedMessage(String localizedMessages) {
		String message = mMessage;
		// Multiple locales 'en;String1;fr;String2;xx_YY;String3'
		String[] locales = localizedMessages.split(";");
		String language 		= Locale.getDefault().getLanguage(); // ISO 639-1
		String country = Locale.getDefault().getCountry().toLowerCase();

		// Entries come in code/text pairs, so only even indexes are codes; a code with no text
		// after it gives an empty message, which the message filter then rejects.
		for (int i = 0; i < locales.length; i += 2) {
			log("Comparing language: " + language + " and country: " + country
					+ " with: " + locales[i]);
			// Matches a bare language ("fr") or language plus lowercased country with no separator
			// ("frca"); the first match wins, and with no match the message from field 1 is kept.
			if (locales[i].equals(language) || locales[i].equals(language + country)) {
				message = (locales.length > i + 1) ? locales[i + 1] : "";
				break;
			}
		}

		return message;
	}

	// TODO: Make it public
	private long getNotificationTimeInMillis(String utcTime) throws ParseException {
		// Parsing the date format of '6/12/2013:10:30:00 PDT'
		DateFormat format = new SimpleDateFormat("MM/dd/yyyy:HH:mm:sszzz");
		// GMT miliseconds since Jan 1, 1970
		utcTime = utcTime.replace("PDT", "-0700");
		// Only PDT and PST are rewritten to fixed offsets; other zone names are left for
		// SimpleDateFormat to parse with its own rules.
		utcTime = utcTime.replace("PST", "-0800");
		// Throws ParseException on malformed input, which the constructor catches and logs.
		Date dateFromString = format.parse(utcTime);
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateFromString);
		return calendar.getTimeInMillis();
	}

	private void initMemberData(Context context) throws NameNotFoundException {
		mSprefs = context.getSharedPreferences("anm", Context.MODE_PRIVATE);
		// All internal information are stored in /data/data/packagename... /files
		mInternalFilesPath = context.getFilesDir().getAbsolutePath();

		// Get the android ID
		mAndroidId = Secure.getString(context.getContentResolver(), Secure.ANDROID_ID);
		// Get the version name
		mVersionName = "v"
				+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		// Get the version code
		mVersionCode = "v"
				+ context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	// TODO: add support for excludes by levels
	private boolean isNotificationForThisVersion() throws NameNotFoundException {
		boolean match;

		// Null or empty filter means the entry applies to every device.
		if (TextUtils.isEmpty(mAndroidIdOrVersionFilter)) { return true; }

		log("Comparing ANDROID_ID server: " + mAndroidIdOrVersionFilter + " device: " + mAndroidId);

		// Filter is either including a version ("v...") or excluding one ("!v...")
		if (mAndroidIdOrVersionFilter.startsWith("v") || mAndroidIdOrVersionFilter.startsWith("!v")) {
			log("Comparing Version Name server: " + mAndroidIdOrVersionFilter + " device: " + mVersionName);
			log("Comparing Version Code server: " + mAndroidIdOrVersionFilter + " device: " + mVersionCode);
		}

		// The filter matches if it equals this device's Android ID, or "vX" equals the version
		// name or code, or "!vX" equals neither. E.g. with versionCode 42, "v42" matches, "!v42"
		// rejects, and "!v41" matches.
		match = mAndroidIdOrVersionFilter.equals("")
				|| mAndroidIdOrVersionFilter.equals(mAndroidId)
				|| (mAndroidIdOrVersionFilter.startsWith("v") && // Including this version only
				(mAndroidIdOrVersionFilter.equals(mVersionName) || mAndroidIdOrVersionFilter
				.equals(mVersionCode)))
				|| (mAndroidIdOrVersionFilter.startsWith("!v") && // Excluding this version
				!mAndroidIdOrVersionFilter.equals("!" + mVersionName) && !mAndroidIdOrVersionFilter
				.equals("!" + mVersionCode));

		if (!match) {
			log("VersionCheck failed! Skipping...", null);
			return false;
		}

		return match;
	}

	private boolean isNotificationMessageValid() {
		// mMessage is set on every successful parse, so it is non-null once parsing has passed.
		if (mMessage.trim().length() == 0) {
			log("Empty message - skipping", null);
			return false;
		}

		return true;
	}

	private boolean isNotificationTimeValid() {
		// Times equal to the current moment are also rejected as past.
		if (mTimeInMillis <= System.currentTimeMillis()) {
			log("Skipping notification as the time is in the past, server: "
					+ new Date(mTimeInMillis) + " device: " + new Date(System.currentTimeMillis()),
					null);
			return false;
		}

		return true;
	}

	private void log(String message) {
		ANotificationManager.log(TAG, message);
	}

	private void log(String message, Exception e) {
		ANotificationManager.log(TAG, message, e);
	}

	public static List<GluNotification> parse(String url, String source) throws IOException,
			NameNotFoundException, ParseException {
		List<GluNotification> notifications = new ArrayList<GluNotification>();
		URL u = new URL(url);
		// Each line is one entry; lines that fail parsing are dropped from the result rather than
		// failing the whole read.
		BufferedReader in = new BufferedReader(new InputStreamReader(u.openStream()));

		try {
			// Read one line at the time
			String line = in.readLine();
			while (line != null) {
				GluNotification notification = new GluNotification(line, source);
				if (notification.mEntryParsingSuccess) {
					notifications.add(notification);
				}
				line = in.readLine();
			}
		} finally {
			in.close();
		}
		return notifications;
	}

	private boolean parseNotificationEntry() throws NameNotFoundException, ParseException {
		// On each line, it will be the timestamp followed by the text
		// Timestamp should be of this format: MM/DD/YYYY:HH:MM:SSD Timezone

		// Ignore entries that are missing the time or the message
		String[] entry = mNotificationEntry.split("\\|");

		// Fields are '|' separated: time|message|uri|filter|localized|imageUrl; lines starting
		// with '#' are comments.
		if (entry.length < 2 || mNotificationEntry.startsWith("#")) {
			// Incomplete entry or commented one ..
			return false;
		}

		mTimeInMillis = getNotificationTimeInMillis(entry[0]);
		mMessage = entry[1];

		// Do we have a URI?
		if (entry.length > 2 && !TextUtils.isEmpty(entry[2])) {
			mUriString = entry[2];
		}

		// Do we have an AID nor not info?
		if (entry.length > 3) {
			mAndroidIdOrVersionFilter = entry[3];
		}

		if (entry.length > 4) {
			// Localization
			mMessage = getLocalizedMessage(entry[4]);
		}

		if (entry.length > 5) {
			// Image URL
			mImageUrl = entry[5];
		}

		return true;
	}

	private void setNotificationAlarmAndUpdateLogFile(Context context) {
		// Get an instance of the notification scheduler
		log("Scheduling new notification with time: " + mTimeInMillis + ", message: " + mMessage
				+ ", uri: " + mUriString + ", source: " + mSource);

		new NotificationScheduler(context).scheduleNotification(mTimeInMillis, mMessage, mUriString,
				mSource);

		// Update the local log
		String log = mSprefs.getString("LOG", "");
		// Each scheduled entry is appended as time|message|uri|source; the "LOG" string grows with
		// every call.
		log += mTimeInMillis + "|" + mMessage + "|" + mUriString + "|" + mSource + ";";
		Editor editor = mSprefs.edit();
		editor.putString("LOG", log);
		// commit() writes synchronously, so the log is persisted before returning.
		editor.commit();
	}
}

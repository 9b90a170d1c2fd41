/*
 * Setters only keep their values for state(), which the measure calls print; no measurement
 * request is queued or sent, unlike the MobileAppTracking SDK, whose measure calls report events
 * to its server.
 */
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

/**
 * Stand-in for the MobileAppTracking SDK's tracker: the measurement service is out of reach, so
 * each call is logged under the tag "MAT", and the measure lines carry the user and device values
 * set before them.
 */
public class MobileAppTracker {
	static final String TAG = "MAT";

	private static MobileAppTracker instance;

	private String deviceId;
	private String googleAdvertisingId;
	private boolean limitAdTrackingEnabled;
	private String androidId;
	private boolean existingUser;
	private String userName;
	private String userId;
	private String facebookUserId;
	private int eventLevel;

	private MobileAppTracker() {
	}

	/**
	 * Each call makes a fresh tracker, so values set on an earlier instance are lost and
	 * getInstance returns the new one.
	 */
	public static synchronized void init(Context context, String advertiserId, String conversionKey) {
		instance = new MobileAppTracker();
		Log.i(TAG, "init package=" + context.getPackageName() + " advertiserId=" + advertiserId
				+ " conversionKey=" + conversionKey);
	}

	/** The tracker made by init; null before init. */
	public static synchronized MobileAppTracker getInstance() {
		return instance;
	}

	public synchronized void setReferralSources(Activity activity) {
		Log.i(TAG, "setReferralSources callingPackage=" + activity.getCallingPackage()
				+ " url=" + activity.getIntent().getDataString());
	}

	public synchronized void measureSession() {
		Log.i(TAG, "measureSession " + state());
	}

	public synchronized void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
		Log.i(TAG, "setDeviceId " + deviceId);
	}

	public synchronized void setGoogleAdvertisingId(String adId, boolean isLimitAdTrackingEnabled) {
		googleAdvertisingId = adId;
		limitAdTrackingEnabled = isLimitAdTrackingEnabled;
		Log.i(TAG, "setGoogleAdvertisingId " + adId + " limitAdTracking=" + isLimitAdTrackingEnabled);
	}

	public synchronized void setAndroidId(String androidId) {
		this.androidId = androidId;
		Log.i(TAG, "setAndroidId " + androidId);
	}

	public synchronized void setExistingUser(boolean existing) {
		existingUser = existing;
		Log.i(TAG, "setExistingUser " + existing);
	}

	public synchronized void setUserName(String userName) {
		this.userName = userName;
		Log.i(TAG, "setUserName " + userName);
	}

	public synchronized void setUserId(String userId) {
		this.userId = userId;
		Log.i(TAG, "setUserId " + userId);
	}

	public synchronized void setFacebookUserId(String facebookUserId) {
		this.facebookUserId = facebookUserId;
		Log.i(TAG, "setFacebookUserId " + facebookUserId);
	}

	public synchronized void setEventLevel(int level) {
		eventLevel = level;
		Log.i(TAG, "setEventLevel " + level);
	}

	public synchronized void measureAction(String eventName) {
		Log.i(TAG, "measureAction " + eventName + " " + state());
	}

	public synchronized void measureAction(String eventName, List<?> eventItems, double revenue, String currency,
			String refId, String receiptData, String receiptSignature) {
		Log.i(TAG, "measureAction " + eventName + " " + state() + " items=" + eventItems + " revenue=" + revenue
				+ " currency=" + currency + " refId=" + refId + " receiptData=" + receiptData
				+ " receiptSignature=" + receiptSignature);
	}

	private String state() {
		return "userId=" + userId + " userName=" + userName + " facebookUserId=" + facebookUserId
				+ " level=" + eventLevel + " existingUser=" + existingUser + " deviceId=" + deviceId
				+ " googleAdvertisingId=" + googleAdvertisingId + " limitAdTracking=" + limitAdTrackingEnabled
				+ " androidId=" + androidId;
	}
}

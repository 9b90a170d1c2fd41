/*
 * Collects the facts about the device and app: an id from ANDROID_ID or a stored random UUID,
 * locale, network type, local time and zone, screen size and orientation, OS and app versions,
 * purchase state and the stored referrer. The two JSON getters serialize AFConfig's parameter maps
 * while holding the AFConfig class lock, then URL-encode the result.
 */
package com.veldetix.ads;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.referer.AFRefererReciever;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device and app facts sent with every request. sharedDevice() takes a fresh snapshot on each
 * call, from the application context kept by AFActivityManager.
 */
public class DeviceInfo {
	/** Preference key of the generated id used when the device has no ANDROID_ID. */
	private static final String UUID_KEY = "device_uuid";

	/**
	 * ANDROID_ID when the platform gives one, otherwise a UUID that is stored once and reused by
	 * later calls.
	 */
	public String uniqueId;
	public String locale;
	public String referrer;
	public String localTime;
	public String timezoneName;
	/** Offset from UTC in minutes, daylight saving included. */
	public int timezoneOffset;
	/** "WxH" in pixels. */
	public String screenSize;
	public String osVersion;
	public String model;
	public String appVersion;
	public boolean isInAppPurchasedUser;
	public AFGlobal.NETWORK_STATUS networkStatus;
	public AFGlobal.SCREEN_ORIENTATION orientation;

	private DeviceInfo() { }

	@SuppressWarnings("deprecation")
	public static DeviceInfo sharedDevice() {
		Context context = AFActivityManager.getInstance().getApplicationContext();
		DeviceInfo info = new DeviceInfo();

		// getString returns null when the id is unavailable, and only that case falls back to the
		// stored id.
		info.uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (info.uniqueId == null) {
			info.uniqueId = AFSharedPreference.getString(context, UUID_KEY);
			if (info.uniqueId == null) {
				// Generated and saved only when no id has been stored yet, so every later call
				// gets the same value.
				info.uniqueId = UUID.randomUUID().toString();
				AFSharedPreference.putString(context, UUID_KEY, info.uniqueId);
			}
		}

		info.locale = Locale.getDefault().toString();

		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = (cm == null) ? null : cm.getActiveNetworkInfo();
		// No active network, or one that is not connected, gives NONE; a Wi-Fi network gives
		// WI_FI; any other connected type gives MOBILE.
		if (network == null || !network.isConnected()) {
			info.networkStatus = AFGlobal.NETWORK_STATUS.NONE;
		} else if (network.getType() == ConnectivityManager.TYPE_WIFI) {
			info.networkStatus = AFGlobal.NETWORK_STATUS.WI_FI;
		} else {
			info.networkStatus = AFGlobal.NETWORK_STATUS.MOBILE;
		}

		Date now = new Date();
		TimeZone timeZone = TimeZone.getDefault();
		info.timezoneName = timeZone.getID();
		// The offset is in milliseconds at this instant, daylight saving included; UTC+9 gives
		// 32400000 / 60000 = 540.
		info.timezoneOffset = timeZone.getOffset(now.getTime()) / 60000;
		// Locale.US keeps the digits ASCII; the time is formatted in the device's default time
		// zone.
		info.localTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The pixel size as currently oriented, so width and height swap when the device rotates.
		info.screenSize = metrics.widthPixels + "x" + metrics.heightPixels;

		switch (context.getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_PORTRAIT: info.orientation = AFGlobal.SCREEN_ORIENTATION.PORTRAIT; break;
		case Configuration.ORIENTATION_LANDSCAPE: info.orientation = AFGlobal.SCREEN_ORIENTATION.LANDSCAPE; break;
		// Any value other than portrait or landscape maps to INVALID.
		default: info.orientation = AFGlobal.SCREEN_ORIENTATION.INVALID; break;
		}

		info.osVersion = Build.VERSION.RELEASE;
		info.model = Build.MODEL;

		try {
			info.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Set to null when the package manager cannot find this app's package info.
			info.appVersion = null;
		}

		// True when the stored purchase count is positive, or when AFConfig reports the user as a
		// purchaser.
		info.isInAppPurchasedUser = AFConfig.getInAppPurchaseCount() > 0 || AFConfig.isInAppPurchasedUser();
		info.referrer = AFSharedPreference.getString(context, AFRefererReciever.REFERRER_KEY);

		return info;
	}

	/**
	 * The custom parameters as a JSON object, e.g. {"level":12,"tutorial":true}, URL-encoded for the form body.
	 */
	public String getCustomParameterJSONString() {
		// The lock is held while Gson walks the map, so other code that synchronizes on
		// AFConfig.class cannot run at the same time.
		synchronized (AFConfig.class) {
			return DefaultToUtf8.encode(new Gson().toJson(AFConfig.getCustomParameterMap()));
		}
	}

	/**
	 * The daily deltas of the stickiness parameters, e.g. {"level":{"240315":3}}, URL-encoded for the form body.
	 */
	public String getStickinessCustomParameterJSONString() {
		synchronized (AFConfig.class) {
			return DefaultToUtf8.encode(new Gson().toJson(AFConfig.getStickinessCustomParameterMap()));
		}
	}
}

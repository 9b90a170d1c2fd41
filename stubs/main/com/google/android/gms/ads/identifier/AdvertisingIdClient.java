package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * Stand-in for Google Play services' advertising id client: the id is a random UUID made once and
 * kept in the app's preferences, so it stays the same for the install; ad tracking is not limited.
 */
public class AdvertisingIdClient {
	private static final String PREFS = "gms_advertising_id";
	private static final String KEY_ID = "id";

	/**
	 * Callable on the main thread here, where the Play services call throws IllegalStateException.
	 */
	public static synchronized Info getAdvertisingIdInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(KEY_ID, id).commit();
		}
		Log.i("GooglePlayServices", "getAdvertisingIdInfo id=" + id + " limitAdTracking=false");
		return new Info(id, false);
	}

	/** The advertising id and the user's limit-ad-tracking choice. */
	public static class Info {
		private final String id;
		private final boolean limitAdTrackingEnabled;

		Info(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}
}

package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' cloud messaging client: registration makes an id once per
 * sender and keeps it in the app's preferences. Calls are logged under the tag "GooglePlayServices".
 */
public class GoogleCloudMessaging {
	private static final String PREFS = "gms_gcm_registrations";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getApplicationContext());
	}

	/** Returns this app's registration id for the senders; blocking, so callers run it off the UI thread. */
	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0)
			throw new IOException("no sender id");
		String senders = String.join(",", senderIds);
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String registrationId;
		synchronized (GoogleCloudMessaging.class) {
			registrationId = prefs.getString(senders, null);
			if (registrationId == null) {
				// Made locally, without the network round trip the Play services call blocks on.
				registrationId = "gcm-" + UUID.randomUUID();
				prefs.edit().putString(senders, registrationId).commit();
			}
		}
		Log.i("GooglePlayServices", "register senders=" + senders + " -> " + registrationId);
		return registrationId;
	}
}

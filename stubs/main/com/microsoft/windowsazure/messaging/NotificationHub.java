package com.microsoft.windowsazure.messaging;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the Azure notification hub client: the hub service is out of reach, so a
 * registration is checked against the connection string, kept in the app's preferences and logged
 * under the tag "NotificationHub".
 */
public class NotificationHub {
	private static final String PREFS = "azure_notification_hub";

	private final String notificationHubPath;
	private final String connectionString;
	private final Context context;

	public NotificationHub(String notificationHubPath, String connectionString, Context context) {
		this.notificationHubPath = notificationHubPath;
		this.connectionString = connectionString;
		this.context = context;
	}

	/** Registers the push handle with the tags; throws when the connection string names no endpoint. */
	public void register(String pnsHandle, String... tags) throws Exception {
		// Checks only for an Endpoint and returns nothing; the library sends the registration to
		// the hub and returns it.
		if (!hasEndpoint())
			throw new IllegalArgumentException("connection string has no Endpoint: " + connectionString);
		String tagList = tags == null ? "" : String.join(",", tags);
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(notificationHubPath + ".handle", pnsHandle)
				.putString(notificationHubPath + ".tags", tagList)
				.commit();
		Log.i("NotificationHub", "register hub=" + notificationHubPath + " handle=" + pnsHandle
				+ " tags=" + Arrays.toString(tags));
	}

	private boolean hasEndpoint() {
		if (connectionString == null)
			return false;
		for (String part : connectionString.split(";")) {
			String trimmed = part.trim();
			if (trimmed.length() > 9 && trimmed.regionMatches(true, 0, "Endpoint=", 0, 9))
				return true;
		}
		return false;
	}
}

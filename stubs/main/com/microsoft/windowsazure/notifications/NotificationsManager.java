package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Azure notifications library's manager: it remembers, in the app's preferences,
 * the handler class that NotificationsBroadcastReceiver hands received pushes to.
 */
public class NotificationsManager {
	static final String PREFS = "azure_notifications";
	static final String KEY_HANDLER_CLASS = "handler_class";
	static final String TAG = "Notifications";

	public static void handleNotifications(Context context, String gcmSenderId,
			Class<? extends NotificationsHandler> handlerClass) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putString(KEY_HANDLER_CLASS, handlerClass.getName()).commit();
		Log.i(TAG, "handleNotifications sender=" + gcmSenderId + " handler=" + handlerClass.getName());
	}
}

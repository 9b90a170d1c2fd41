package com.microsoft.windowsazure.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the Azure notifications library's GCM receiver: a received push's extras go to a
 * new instance of the handler class given to NotificationsManager.handleNotifications.
 */
public class NotificationsBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String handlerClass = context.getSharedPreferences(NotificationsManager.PREFS, Context.MODE_PRIVATE)
				.getString(NotificationsManager.KEY_HANDLER_CLASS, null);
		if (handlerClass == null) {
			Log.w(NotificationsManager.TAG, "push received, but no handler is registered");
			return;
		}
		NotificationsHandler handler;
		try {
			handler = Class.forName(handlerClass, true, context.getClassLoader())
					.asSubclass(NotificationsHandler.class).getConstructor().newInstance();
		} catch (ReflectiveOperationException | ClassCastException e) {
			Log.e(NotificationsManager.TAG, "cannot make handler " + handlerClass, e);
			return;
		}
		Log.i(NotificationsManager.TAG, "push to " + handlerClass + ": " + intent.getExtras());
		handler.onReceive(context, intent.getExtras());
	}
}

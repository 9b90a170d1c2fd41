package com.microsoft.windowsazure.notifications;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Azure notifications library's handler base: the app's subclass, named to
 * NotificationsManager.handleNotifications, is made reflectively for each received push.
 */
public abstract class NotificationsHandler {
	public NotificationsHandler() {
	}

	/** Called with the extras of a received push. */
	public abstract void onReceive(Context context, Bundle bundle);
}

package com.mobileapptracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Stand-in for the MobileAppTracking SDK's install-referrer receiver: logs the referrer under the tag "MAT". */
public class Tracker extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(MobileAppTracker.TAG, "referrer " + intent.getStringExtra("referrer"));
	}
}

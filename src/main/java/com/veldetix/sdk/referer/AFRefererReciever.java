package com.veldetix.sdk.referer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldetix.sdk.util.AFSharedPreference;

/**
 * Keeps the install referrer (the "referrer" extra of INSTALL_REFERRER). VeldeTix.getReferrer /
 * setReferrer and DeviceInfo.referrer use the same stored value.
 */
public class AFRefererReciever extends BroadcastReceiver {
	/** Preference key of the stored referrer. */
	public static final String REFERRER_KEY = "referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// A broadcast without the extra keeps the value stored before.
		if (referrer != null) {
			// A later broadcast overwrites the stored referrer.
			AFSharedPreference.putString(context, REFERRER_KEY, referrer);
		}
	}
}

package it.partytrack.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** Stand-in for the PartyTrack SDK's install-referrer receiver: logs the referrer under the tag "PartyTrack". */
public class ReferrerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(Track.TAG, "referrer " + intent.getStringExtra("referrer"));
	}
}

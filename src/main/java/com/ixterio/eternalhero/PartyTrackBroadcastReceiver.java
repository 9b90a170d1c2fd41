/*
 * Passes each received broadcast, unchanged, to three SDK receivers in turn: PartyTrack's, then
 * the Tracker, then VeldeTix's, each a fresh instance made for this call.
 */
package com.ixterio.eternalhero;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.veldetix.sdk.referer.AFRefererReciever;
import com.mobileapptracker.Tracker;

import it.partytrack.sdk.ReferrerReceiver;

public class PartyTrackBroadcastReceiver extends BroadcastReceiver 
{
	public void onReceive (Context context, Intent intent)
	{
		ReferrerReceiver partyReceiver = new ReferrerReceiver();
		partyReceiver.onReceive(context, intent);
		
		Tracker MATRecv = new Tracker();
		MATRecv.onReceive(context, intent);
	
		AFRefererReciever VeldeTixRecv = new AFRefererReciever();
		VeldeTixRecv.onReceive(context, intent);
	    
	}

}

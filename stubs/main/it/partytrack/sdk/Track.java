package it.partytrack.sdk;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the PartyTrack SDK: the tracking service is out of reach, so each call is logged
 * under the tag "PartyTrack"; optional parameters are kept and logged with each event and payment.
 */
public class Track {
	static final String TAG = "PartyTrack";

	private static final Map<String, String> optionalParams = new LinkedHashMap<String, String>();

	public static void start(Context context, int appId, String appKey) {
		Log.i(TAG, "start package=" + context.getPackageName() + " appId=" + appId + " appKey=" + appKey);
	}

	public static synchronized void event(int eventId) {
		Log.i(TAG, "event " + eventId + " params=" + optionalParams);
	}

	public static synchronized void setOptionalparam(String name, String value) {
		optionalParams.put(name, value);
		Log.i(TAG, "setOptionalparam " + name + "=" + value);
	}

	public static synchronized void payment(String itemName, float price, String currency, int itemNum) {
		Log.i(TAG, "payment item=" + itemName + " price=" + price + " currency=" + currency
				+ " count=" + itemNum + " params=" + optionalParams);
	}
}

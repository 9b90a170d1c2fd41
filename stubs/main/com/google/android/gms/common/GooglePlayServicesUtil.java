package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Stand-in for Google Play services' availability check: the stand-in device has the services.
 * Calls are logged under the tag "GooglePlayServices".
 */
public class GooglePlayServicesUtil {
	private static final String TAG = "GooglePlayServices";

	public static int isGooglePlayServicesAvailable(Context context) {
		Log.i(TAG, "isGooglePlayServicesAvailable -> " + ConnectionResult.SUCCESS);
		// Fixed, where the real check reports missing or outdated services.
		return ConnectionResult.SUCCESS;
	}

	/** A dialog telling the user the services are unusable; cancelling it calls cancelListener. */
	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode,
			DialogInterface.OnCancelListener cancelListener) {
		Log.i(TAG, "getErrorDialog errorCode=" + errorCode + " requestCode=" + requestCode);
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play services is not available (error " + errorCode + ").")
				.setOnCancelListener(cancelListener)
				.create();
	}
}

package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the old GCM client library's registrar: registration stores a new id in the app's
 * preferences, and getRegistrationId returns it ("" until then). Calls are logged under the tag
 * "GCMRegistrar".
 */
public class GCMRegistrar {
	private static final String TAG = "GCMRegistrar";
	private static final String PREFS = "gcm_registrar";
	private static final String KEY_ID = "registration_id";

	/** The stand-in device supports GCM. */
	public static void checkDevice(Context context) {
		Log.i(TAG, "checkDevice");
	}

	/** Throws IllegalStateException unless the app declares the permission <package>.permission.C2D_MESSAGE. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			context.getPackageManager().getPermissionInfo(permission, 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Application does not define permission " + permission);
		}
		Log.i(TAG, "checkManifest " + permission + " declared");
	}

	public static String getRegistrationId(Context context) {
		String registrationId = prefs(context).getString(KEY_ID, "");
		Log.i(TAG, "getRegistrationId -> \"" + registrationId + "\"");
		return registrationId;
	}

	public static void register(Context context, String... senderIds) {
		String registrationId = "gcm-" + UUID.randomUUID();
		// Stored at once, a new id per call; the library registers asynchronously and reports to
		// the app's GCM service.
		prefs(context).edit().putString(KEY_ID, registrationId).commit();
		Log.i(TAG, "register senders=" + Arrays.toString(senderIds) + " -> " + registrationId);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}

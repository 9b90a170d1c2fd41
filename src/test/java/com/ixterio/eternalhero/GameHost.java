package com.ixterio.eternalhero;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingServiceStandIn;
import com.veldetix.standin.SdkServerStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: starting the game as Android does, and reading what reached Unity and the stand-ins. */
final class GameHost {
	/** The SDK's server stand-in, one a test JVM: AFUrl reads its address once, when first used. */
	private static SdkServerStandIn server;

	private GameHost() { }

	/** Starts the SDK's server stand-in before any SDK class is used, and points the SDK at it. */
	static SdkServerStandIn server() throws IOException {
		// The server is started once and kept for the JVM; later tests reuse it.
		if (server == null) {
			server = new SdkServerStandIn();
			server.start();
		}
		return server;
	}

	/** Installs the store stand-in, as a device has Google Play: it binds for the billing service. */
	static BillingServiceStandIn store() {
		BillingServiceStandIn store = new BillingServiceStandIn(RuntimeEnvironment.getApplication());
		// Binding to the com.android.vending component now reaches this store object.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", BillingServiceStandIn.class.getName()), store);
		return store;
	}

	static ActivityController<UnityPlayerNativeActivity> launch(Intent intent) {
		ActivityController<UnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).create().start().resume().visible();
		// Runs what the launch posted to the main looper before the caller goes on.
		idle();
		return controller;
	}

	static UnityPlayerNativeActivity launch() {
		return launch(new Intent(RuntimeEnvironment.getApplication(), UnityPlayerNativeActivity.class)).get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Log lines of one tag, oldest first. */
	static List<String> logs(String tag) {
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** The messages the game sent to Unity, as "object.method: message". */
	static List<String> unityMessages() {
		List<String> messages = new ArrayList<String>();
		for (String line : logs("Unity")) {
			// Only lines with this prefix are messages, e.g. "UnitySendMessage Shop.OnPromotion:
			// {...}" becomes "Shop.OnPromotion: {...}".
			if (line.startsWith("UnitySendMessage ")) {
				messages.add(line.substring("UnitySendMessage ".length()));
			}
		}
		return messages;
	}

	/** Runs the main looper until the condition holds or the time is up; background threads work meanwhile. */
	static boolean await(java.util.concurrent.Callable<Boolean> condition, long timeoutMillis) throws Exception {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.call()) {
				return true;
			}
			// The loop polls every 20 ms; 5000 ms allows about 250 rounds.
			Thread.sleep(20);
		}
		// One last check after the deadline, so a condition met during the final sleep still
		// counts.
		idle();
		return condition.call();
	}
}

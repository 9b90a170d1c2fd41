package com.ixterio.eternalhero;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the tests share: starting the game as Android does, and reading what reached Unity and the stand-ins. */
final class GameHost {
	private GameHost() { }

	static ActivityController<UnityPlayerNativeActivity> launch(Intent intent) {
		ActivityController<UnityPlayerNativeActivity> controller =
				Robolectric.buildActivity(UnityPlayerNativeActivity.class, intent).create().start().resume().visible();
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
			Thread.sleep(20);
		}
		idle();
		return condition.call();
	}
}

/*
 * Drives push registration and push receipt in a game launched under Robolectric. Before each test
 * an app key is added to the SDK test server and UnityPlayerNativeActivity is launched. register
 * calls SendRegisterPush and returns the hub log line that call produced. push broadcasts a GCM
 * receive intent carrying the given extras. The assertions read SharedPreferences, GameHost logs,
 * the server's recorded requests, and the shadow NotificationManager, ActivityManager and toasts.
 */
package com.ixterio.eternalhero;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerProxyActivity;
import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SendRegisterPush (GCM id cached per versionCode, SDK and hub told) and push receipt by GlobalPushHandler. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	/**
	 * Kept as a controller rather than a bare activity so a test can pause, stop and destroy the
	 * game, as the tap-target test does.
	 */
	private ActivityController<UnityPlayerNativeActivity> game;

	@Before
	public void launch() throws Exception {
		GameHost.server().addApp("push-key");
		game = GameHost.launch(new Intent(RuntimeEnvironment.getApplication(), UnityPlayerNativeActivity.class));
	}

	/**
	 * Counts the NotificationHub log lines before the call, so the line returned is the first one
	 * this registration added.
	 */
	private String register(String tag) throws Exception {
		int n = GameHost.logs("NotificationHub").size();
		game.get().SendRegisterPush("hub", "Endpoint=sb://hub.example/;SharedAccessKey=k", tag);
		// Waits up to 5000 ms for at least one new hub line; get(n) then cannot go out of range.
		assertTrue(GameHost.await(() -> GameHost.logs("NotificationHub").size() > n, 5000));
		return GameHost.logs("NotificationHub").get(n);
	}

	/**
	 * Each GCM registration logs one GooglePlayServices line starting with "register ", so this
	 * count shows whether a cached id was reused.
	 */
	private long gcmCalls() {
		return GameHost.logs("GooglePlayServices").stream().filter(l -> l.startsWith("register ")).count();
	}

	@Test
	public void staleIdReplacedThenReusedAndSentToSdkAndHub() throws Exception {
		SharedPreferences prefs = game.get().getSharedPreferences("PushToken", 0);
		// Seeds a stale id: its stored appVersion 0 differs from the 1 expected after
		// registration, so the id must be replaced.
		prefs.edit().putString("registration_id", "old-build").putInt("appVersion", 0).commit();
		VeldeTixPlugin.init("push-key");
		VeldeTixPlugin.startSession();
		// The session must first give a device market app id; only then does the SDK send the push
		// id to the server.
		assertTrue(GameHost.await(() -> AFUserProfile.getInstance().getDeviceMarketAppId() != null, 8000));

		String hub = register("user42");
		String id = prefs.getString("registration_id", null);
		// The id passed as the assertion message shows the wrong value if the check fails.
		assertTrue(id, id.startsWith("gcm-"));
		assertEquals(1, prefs.getInt("appVersion", 0));
		assertEquals(1, gcmCalls());
		assertEquals("register hub=hub handle=" + id + " tags=[user42]", hub);
		assertEquals(id, AFPushManager.getPushRegistrationId());
		// Besides the hub, the SDK itself sent the same id to the push register endpoint.
		assertEquals(id, GameHost.server().awaitRequest("/push_notifications/register", 5000).get("push_id"));
		assertTrue(GameHost.logs("Notifications").get(0).endsWith("handler=" + GlobalPushHandler.class.getName()));

		// A second registration with tag user43 reuses the cached id, and the GCM call count stays
		// at 1.
		assertEquals("register hub=hub handle=" + id + " tags=[user43]", register("user43"));
		assertEquals(1, gcmCalls());
	}

	/**
	 * Takes alternating keys and values, so bundle("fresca_id", "7", "message", "Hi") gives two
	 * string extras; an odd count would fail on kv[i + 1].
	 */
	private static Bundle bundle(String... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			b.putString(kv[i], kv[i + 1]);
		}
		return b;
	}

	/**
	 * Uses the GCM receive action so the app's push receiver gets the extras, then idles before
	 * the test reads notifications.
	 */
	private static void push(Bundle extras) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(extras));
		GameHost.idle();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class));
	}

	/**
	 * Follows a notification's contentIntent to the activity class that a tap would open.
	 */
	private static String tapTarget(int id) {
		return shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent().getComponent().getClassName();
	}

	@Test
	public void sdkPushOpensRunningGameElseProxy() throws Exception {
		register("t");
		// The fresca_id value 7 becomes the notification id 7.
		push(bundle("fresca_id", "7", "message", "Hi"));
		assertEquals(Notification.DEFAULT_ALL, notifications().getNotification(7).defaults);
		assertEquals(UnityPlayerNativeActivity.class.getName(), tapTarget(7));

		// Once the game is destroyed, a tap on the next SDK push opens the proxy activity instead.
		game.pause().stop().destroy();
		push(bundle("fresca_id", "8", "message", "Hi"));
		assertEquals(UnityPlayerProxyActivity.class.getName(), tapTarget(8));
	}

	/**
	 * Makes the given component the top activity of the only running task the shadow
	 * ActivityManager reports.
	 */
	private static void inFront(String pkg, String cls) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, cls);
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of(task));
	}

	@Test
	public void otherPushNotifiesUnderId1AndToastsOnlyBehindAnotherApp() throws Exception {
		register("t");
		// A push with no extras posts no notification.
		push(new Bundle());
		assertEquals(0, notifications().size());

		inFront("com.ixterio.eternalhero", UnityPlayerNativeActivity.class.getName());
		push(bundle("title", "T1", "message", "M1"));
		// Without a fresca_id the notification goes under id 1.
		Notification n = notifications().getNotification(1);
		assertEquals("T1", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("M1", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		inFront("com.other.app", "com.other.app.Main");
		push(bundle("title", "T2", "message", "M2"));
		assertTrue(GameHost.await(() -> "M2".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// Only one toast was counted, so the push sent while the game was in front showed none.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(1, notifications().size());
		// The second push replaced the first under id 1 rather than adding a notification.
		assertEquals("T2", notifications().getNotification(1).extras.getString(Notification.EXTRA_TITLE));

		// A process started for the push has no task of its own: the app is not in front.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setTasks(List.of());
		push(bundle("title", "T3", "message", "M3"));
		assertTrue(GameHost.await(() -> "M3".equals(ShadowToast.getTextOfLatestToast()), 5000));
	}
}

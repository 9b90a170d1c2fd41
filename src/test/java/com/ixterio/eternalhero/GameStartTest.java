/*
 * Launches the game with a pushed URI in the fresca_uri extra. The test checks that
 * UnityPlayer.currentActivity is set and the URI reaches Unity, then drives pause, resume, stop
 * and destroy and reads the player's lifecycle calls from the Unity log.
 */
package com.ixterio.eternalhero;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The game starts, hands a pushed URI to Unity and drives the player through its lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class GameStartTest {
	@Test
	public void startWithUriThenPauseResumeDestroy() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnityPlayerNativeActivity.class);
		intent.putExtra("fresca_uri", "rseh://event/42");
		ActivityController<UnityPlayerNativeActivity> game = GameHost.launch(intent);

		assertSame(game.get(), UnityPlayer.currentActivity);
		assertTrue(GameHost.unityMessages().contains("VeldeTixHandler.OnCustomURL: rseh://event/42"));

		long now = SystemClock.uptimeMillis();
		// The back key and a touch must both be consumed, so each call returns true.
		assertTrue(game.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(game.get().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));

		game.pause().resume().pause().stop().destroy();
		String driven = String.join("|", GameHost.logs("Unity"));
		// The first pause must come before the last resume, and the destroy must end the log with
		// quit.
		assertTrue(driven, driven.indexOf("pause") < driven.lastIndexOf("resume"));
		assertTrue(driven, driven.endsWith("quit"));
		// Destroying the activity clears the shared currentActivity.
		assertNull(UnityPlayer.currentActivity);
	}

	@Test
	public void startWithoutUriSendsNothingToUnity() {
		GameHost.launch();
		// Without the extra, no message goes to Unity.
		assertEquals(0, GameHost.unityMessages().size());
	}
}

package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.InputEvent;
import android.view.View;

/**
 * Stand-in for the Unity engine's player: no engine runs behind it. It keeps the hosting activity
 * as currentActivity, gives the activity a plain view, and logs every call under the tag "Unity",
 * including the messages sent to the game's objects.
 */
public class UnityPlayer {
	private static final String TAG = "Unity";

	/** The activity hosting the player; scripts run their Android calls through it. */
	public static Activity currentActivity;

	private final Activity activity;
	private final Bundle settings = new Bundle();
	private final View view;

	public UnityPlayer(ContextWrapper context) {
		activity = context instanceof Activity ? (Activity) context : null;
		if (activity != null)
			currentActivity = activity;
		view = new View(context);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		Log.i(TAG, "UnityPlayer created for " + context.getClass().getName());
	}

	/** The player settings; empty, so every caller's default applies. */
	public Bundle getSettings() {
		return settings;
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.i(TAG, "init glesMode=" + glesMode + " trueColor8888=" + trueColor8888);
	}

	public View getView() {
		return view;
	}

	public void quit() {
		Log.i(TAG, "quit");
		// Only clears currentActivity, where Unity's quit also ends the process.
		if (activity != null && currentActivity == activity)
			currentActivity = null;
	}

	public void pause() {
		Log.i(TAG, "pause");
	}

	public void resume() {
		Log.i(TAG, "resume");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.i(TAG, "configurationChanged " + newConfig);
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.i(TAG, "windowFocusChanged " + hasFocus);
	}

	/** Hands a key or motion event to the game, which takes every event. */
	public boolean injectEvent(InputEvent event) {
		Log.i(TAG, "injectEvent " + event);
		return true;
	}

	/** Sends a message to a method of a game object; logged as "UnitySendMessage object.method: message". */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + message);
	}
}

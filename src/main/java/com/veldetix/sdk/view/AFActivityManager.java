package com.veldetix.sdk.view;

import android.app.Activity;
import android.content.Context;

/**
 * Keeps the game's current activity and its application context for the whole SDK. Both are
 * null until VeldeTix.getInstance(activity) has run.
 */
public class AFActivityManager {
	private static final AFActivityManager instance = new AFActivityManager();

	/**
	 * Both fields are volatile, so a value set on one thread is seen by reads on any other.
	 */
	private volatile Activity activity = null;
	private volatile Context applicationContext = null;

	private AFActivityManager() { }

	public static AFActivityManager getInstance() {
		return instance;
	}

	public Activity getActivity() {
		return activity;
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
		// The application context outlives the activity, so it can be used where the activity must
		// not be held.
		this.applicationContext = activity.getApplicationContext();
	}
}

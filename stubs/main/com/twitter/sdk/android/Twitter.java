package com.twitter.sdk.android;

import android.util.Log;

import com.twitter.sdk.android.core.SessionManager;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterSession;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the Twitter kit: it holds the app's Twitter session manager; calls are logged under
 * the tag "Twitter".
 */
public class Twitter extends Kit {
	private static final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

	private final TwitterAuthConfig authConfig;

	public Twitter(TwitterAuthConfig authConfig) {
		this.authConfig = authConfig;
	}

	/**
	 * Works before Fabric.with, where the Twitter kit throws IllegalStateException.
	 */
	public static SessionManager<TwitterSession> getSessionManager() {
		return sessionManager;
	}

	/** Signs the user out: the active session is dropped. */
	public static void logOut() {
		Log.i("Twitter", "logOut");
		sessionManager.clearActiveSession();
	}
}

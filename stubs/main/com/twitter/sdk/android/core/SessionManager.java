package com.twitter.sdk.android.core;

import android.util.Log;

/** Stand-in for the Twitter kit's session manager: holds the signed-in session, if any. */
public class SessionManager<T> {
	private T activeSession;

	public synchronized T getActiveSession() {
		return activeSession;
	}

	public synchronized void setActiveSession(T session) {
		activeSession = session;
		Log.i("Twitter", "setActiveSession " + session);
	}

	public synchronized void clearActiveSession() {
		activeSession = null;
		Log.i("Twitter", "clearActiveSession");
	}
}

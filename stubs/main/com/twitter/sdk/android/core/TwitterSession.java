package com.twitter.sdk.android.core;

/** Stand-in for the Twitter kit's user session: the access token of a signed-in user. */
public class TwitterSession {
	private final TwitterAuthToken authToken;

	public TwitterSession(TwitterAuthToken authToken) {
		this.authToken = authToken;
	}

	public TwitterAuthToken getAuthToken() {
		return authToken;
	}
}

package com.twitter.sdk.android.core;

/** Stand-in for the Twitter kit's exception: why a request failed. */
public class TwitterException extends RuntimeException {
	public TwitterException(String message) {
		super(message);
	}
}

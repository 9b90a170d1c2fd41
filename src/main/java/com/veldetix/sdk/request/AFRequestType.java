package com.veldetix.sdk.request;

/**
 * Kinds of SDK requests.
 */
public enum AFRequestType {
	/**
	 * Each AFRequest subclass returns one of these from getRequestType.
	 */
	IMPRESSION, QUEUE_IMPRESSION, REWARD
}

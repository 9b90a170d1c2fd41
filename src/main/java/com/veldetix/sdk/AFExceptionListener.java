package com.veldetix.sdk;

/**
 * Receives the exceptions the SDK reports through AFGlobal.onExceptionCaught.
 */
public interface AFExceptionListener {
	/**
	 * Gets each exception the SDK reports; getType tells its kind.
	 */
	void onException(AFException exception);
}

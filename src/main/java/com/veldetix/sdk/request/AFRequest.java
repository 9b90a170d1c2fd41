package com.veldetix.sdk.request;

import com.veldetix.sdk.etc.AFConfig;

/**
 * Base of the SDK's requests: keeps whether a request was canceled, failed or finished, and the
 * timeout its packets use.
 */
public abstract class AFRequest {

	/** Set by VeldeTix.setTimeoutInterval; 0 means the config's message timeout. */
	private static volatile long timeoutInterval = 0;

	/**
	 * Volatile because these flags are set and read on different threads.
	 */
	private volatile boolean canceled = false;
	private volatile boolean error = false;
	private volatile boolean finished = false;

	public static void setTimeoutInterval(long millis) {
		timeoutInterval = millis;
	}

	/**
	 * The interval given to setTimeoutInterval when above 0, else AFConfig.getMessageTimeoutInterval().
	 */
	public long getTimeout() {
		// A value of 0 or below falls back to the config; for example, 0 gives the config's
		// message timeout.
		return (timeoutInterval > 0) ? timeoutInterval : AFConfig.getMessageTimeoutInterval();
	}

	public abstract AFRequestType getRequestType();

	/**
	 * Clears the error and finished marks of an earlier run; subclasses send their packet after
	 * calling this.
	 */
	public void start() {
		// canceled is not cleared, so a canceled request stays canceled when started again.
		error = false;
		finished = false;
	}

	public void cancel() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public boolean isError() {
		return error;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Package-private: only request classes in this package can mark an error.
	 */
	void error() {
		error = true;
	}

	/**
	 * Public: the content listener in com.veldetix.sdk finishes a shown request once its content
	 * has loaded.
	 */
	public void finish() {
		finished = true;
	}
}
